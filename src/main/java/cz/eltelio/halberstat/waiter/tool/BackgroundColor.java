package cz.eltelio.halberstat.waiter.tool;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Background colour of a department, group, item, table or table group, keyed by its id. Holds a
 * palette index 1 to 14, or -1 with a hex string #RRGGBB (see ColorHelper).
 */
public class BackgroundColor implements Serializable
{
	@Expose
	int id;
	@Expose
	int color;
	@Expose
	String hexColor;

	public BackgroundColor()
	{
	}

	public BackgroundColor(Integer id, String hexColor)
	{
		this.id = id;
		this.hexColor = hexColor;
		this.color = -1;
	}

	public BackgroundColor(Integer id, int color)
	{
		this.id = id;
		this.color = color;
	}

	public int getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public String getHexColor()
	{
		return hexColor;
	}

	public void setHexColor(String hexColor)
	{
		this.hexColor = hexColor;
	}
}
