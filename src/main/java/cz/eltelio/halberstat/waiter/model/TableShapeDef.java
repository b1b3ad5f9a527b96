/*
 * Describes a table's drawn outline, made of a width class, a height class and a shape kind, and
 * turns it into an Android Shape for its background. The three fields carry @Expose so that Gson
 * built with excludeFieldsWithoutExposeAnnotation, as in JsonTool, reads and writes them. TableDim
 * maps each size class to a pixel size from dimension resources, and getBackgroundShape uses those
 * sizes only for rounded corners.
 */
package cz.eltelio.halberstat.waiter.model;

import android.content.Context;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

import com.google.gson.annotations.Expose;

import cz.eltelio.halberstat.waiter.R;

import java.io.Serializable;

public class TableShapeDef implements Serializable
{
	public enum TableDim
	{
		Small, Medium, Big, Doubled;

		public int getDimensionInPixels(Context context)
		{
			int dimensionPixelSize;
			switch(this)
			{
				case Small:
				{
					dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.account_dim_small);
					break;
				}
				case Big:
				{
					dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.account_dim_big);
					break;
				}
				case Doubled:
				{
					dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.account_dim_doubled);
					break;
				}
				// Medium shares the default branch and reads account_height rather than a size
				// resource of its own.
				case Medium:
				default:
				{
					dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.account_height);
					break;
				}
			}
			return dimensionPixelSize;
		}
	}

	public enum TableShape {Rectangle, RoundRectangle, Oval}

	@Expose
	TableDim tableDimWidth;
	@Expose
	TableDim tableDimHeight;
	@Expose
	TableShape tableShape;

	public TableDim getTableDimHeight()
	{
		return tableDimHeight;
	}

	public TableDim getTableDimWidth()
	{
		return tableDimWidth;
	}

	public TableShape getTableShape()
	{
		return tableShape;
	}

	public void setTableDimHeight(TableDim tableDimHeight)
	{
		this.tableDimHeight = tableDimHeight;
	}

	public void setTableDimWidth(TableDim tableDimWidth)
	{
		this.tableDimWidth = tableDimWidth;
	}

	public void setTableShape(TableShape tableShape)
	{
		this.tableShape = tableShape;
	}

	public Shape getBackgroundShape(Context context)
	{
		Shape shape;
		switch(tableShape)
		{

			case Oval:
			{
				shape = new OvalShape();
				break;
			}
			case RoundRectangle:
			{
				// Only this shape needs pixel sizes, since its corner radius comes from the
				// smaller side.
				int widthInPx = tableDimWidth.getDimensionInPixels(context);
				int heightInPx = tableDimHeight.getDimensionInPixels(context);
				int minDim = Math.min(widthInPx, heightInPx);
				// A quarter of the smaller side, truncated by integer division; e.g. 200 by 90 px
				// gives min 90 and a radius of 22 px.
				int cornerSize = minDim / 4;
				// Eight values give the x and y radius for each of the four corners, all equal
				// here.
				float outerR[] = new float[]{cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize};
				// Null inset and inner radii give a solid rounded rectangle with no hole.
				shape = new RoundRectShape(outerR, null, null);
				break;
			}
			case Rectangle:
			default:
			{
				shape = new RectShape();
				break;
			}
		}
		return shape;
	}

}
