/*
 * Keeps per-id background colors for three categories, departments, groups and items, each in its
 * own list with the same find, add and remove logic. A color is stored either as a hex string or
 * as a numeric palette id; adding one form clears the other, with -1 in the numeric field marking
 * the hex form that ColorHelper.getTrueColor checks for. The lists are @Expose fields, so Gson in
 * JsonTool serializes them, and each stays null until its first add.
 */
package cz.eltelio.halberstat.waiter.tool;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BackgroundColorData implements Serializable
{
	@Expose
	List<BackgroundColor> departments;
	@Expose
	List<BackgroundColor> groups;
	@Expose
	List<BackgroundColor> items;

	public List<BackgroundColor> getDepartments()
	{
		return departments;
	}

	public void setDepartments(List<BackgroundColor> departments)
	{
		this.departments = departments;
	}

	public List<BackgroundColor> getGroups()
	{
		return groups;
	}

	public void setGroups(List<BackgroundColor> groups)
	{
		this.groups = groups;
	}

	public List<BackgroundColor> getItems()
	{
		return items;
	}

	public void setItems(List<BackgroundColor> items)
	{
		this.items = items;
	}

	/**
	 * Linear scan returning the first entry with this id; null when the list is null, empty or has
	 * no match.
	 */
	public BackgroundColor getDepartmentsColorById(int id)
	{
		if (departments!=null && !departments.isEmpty())
			for(BackgroundColor color : departments)
				if (color.getId() == id)
					return color;

		return null;
	}

	/**
	 * Updates an existing entry in place rather than appending, so adding through these methods
	 * never creates a second entry for the same id.
	 */
	public void addDepartmentBackgroundColor(Integer id, String hexColor)
	{
		BackgroundColor bc = getDepartmentsColorById(id);
		if (bc!=null)
		{
			bc.setHexColor(hexColor);
			// -1 tells readers to use the hex string instead of a palette id.
			bc.setColor(-1);
		}
		else
		{
			// The list is created lazily on the first new entry.
			if (departments == null)
				departments = new ArrayList<>();
			departments.add(new BackgroundColor(id, hexColor));
		}
	}

	public void addDepartmentBackgroundColor(Integer id, int color)
	{
		BackgroundColor bc = getDepartmentsColorById(id);
		if (bc!=null)
		{
			bc.setColor(color);
			// Clearing the hex string leaves the numeric id as the only form, which matters
			// because ColorHelper.getBtBackgroundForColor prefers any non-empty hex string.
			bc.setHexColor(null);
		}
		else
		{
			if (departments == null)
				departments = new ArrayList<>();
			departments.add(new BackgroundColor(id, color));
		}
	}

	public void removeDepartmentBackgroundColor(Integer id)
	{
		// Builds a filtered copy instead of removing while iterating, which would throw
		// ConcurrentModificationException; remaining entries keep their order, and an id not
		// present leaves the content unchanged.
		List<BackgroundColor> newList = new ArrayList<>();
		for (BackgroundColor bc : departments)
			if (bc.getId()!=id)
				newList.add(bc);
		departments = newList;
	}

	public BackgroundColor getGroupsColorById(int id)
	{
		if (groups!=null && !groups.isEmpty())
			for(BackgroundColor color : groups)
				if (color.getId() == id)
					return color;
		return null;
	}

	public void addGroupsBackgroundColor(Integer id, String hexColor)
	{
		BackgroundColor bc = getGroupsColorById(id);
		if (bc!=null)
		{
			bc.setHexColor(hexColor);
			bc.setColor(-1);
		}
		else
		{
			if (groups == null)
				groups = new ArrayList<>();
			groups.add(new BackgroundColor(id, hexColor));
		}
	}

	public void addGroupsBackgroundColor(Integer id, int color)
	{
		BackgroundColor bc = getGroupsColorById(id);
		if (bc!=null)
		{
			bc.setColor(color);
			bc.setHexColor(null);
		}
		else
		{
			if (groups == null)
				groups = new ArrayList<>();
			groups.add(new BackgroundColor(id, color));
		}
	}

	/**
	 * Same filtered-copy removal as for departments.
	 */
	public void removeGroupsBackgroundColor(Integer id)
	{
		List<BackgroundColor> newList = new ArrayList<>();
		for (BackgroundColor bc : groups)
			if (bc.getId()!=id)
				newList.add(bc);
		groups = newList;
	}

	public BackgroundColor getItemsColorById(int id)
	{
		if (items!=null && !items.isEmpty())
			for(BackgroundColor color : items)
				if (color.getId() == id)
					return color;
		return null;
	}

	public void addItemsBackgroundColor(Integer id, String hexColor)
	{
		BackgroundColor bc = getItemsColorById(id);
		if (bc!=null)
		{
			bc.setHexColor(hexColor);
			bc.setColor(-1);
		}
		else
		{
			if (items == null)
				items = new ArrayList<>();
			items.add(new BackgroundColor(id, hexColor));
		}
	}

	public void addItemsBackgroundColor(Integer id, int color)
	{
		BackgroundColor bc = getItemsColorById(id);
		if (bc!=null)
		{
			bc.setColor(color);
			bc.setHexColor(null);
		}
		else
		{
			if (items == null)
				items = new ArrayList<>();
			items.add(new BackgroundColor(id, color));
		}
	}

	public void removeItemBackgroundColor(Integer id)
	{
		List<BackgroundColor> newList = new ArrayList<>();
		for (BackgroundColor bc : items)
			if (bc.getId()!=id)
				newList.add(bc);
		items = newList;
	}
}
