/*
 * Turns stored color settings into parsed colors and button backgrounds. getHexColorFromColorId
 * maps palette ids 1 through 14 to fixed hex strings and any other id to a fallback string;
 * getTrueColor and the BackgroundColor overload of getBtBackgroundForColor choose between a stored
 * hex string and that palette. All button overloads end in the four-argument version, which builds
 * a StateListDrawable whose states are filled with copies of one Shape.
 */
package cz.eltelio.halberstat.waiter.tool;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class ColorHelper
{
	public static String getHexColorFromColorId(int color)
	{
		String colorStr;
		// Any id outside 1 to 14, including -1 and 0, falls through to the last branch.
		if (color == 1)
			colorStr = "#c10814";
		else if (color == 2)
			colorStr = "#303F9F";
		else if (color == 3)
			colorStr = "#0f5c08";
		else if (color == 4)
			colorStr = "#9f308d";
		else if (color == 5)
			colorStr = "#533b3c";
		else if (color == 6)
			colorStr = "#e91317";
		else if (color == 7)
			colorStr = "#46529c";
		else if (color == 8)
			colorStr = "#1f8408";
		else if (color == 9)
			colorStr = "#dc1181";
		else if (color == 10)
			colorStr = "#cc7f04";
		else if (color == 11)
			colorStr = "#e6d222";
		else if (color == 12)
			colorStr = "#309f98";
		else if (color == 13)
			colorStr = "#3ac91a";
		else if (color == 14)
			colorStr = "#848484";
		else
			colorStr = "#3d3c3c";

		return colorStr;
	}

	public static int getTrueColor(BackgroundColor backgroundColor)
	{
		String hexColorStr;
		if (backgroundColor==null)
			hexColorStr = "#3d3c3c";
		else
		{
			// Here -1 picks the hex form, as BackgroundColorData sets it; Color.parseColor throws
			// IllegalArgumentException if that string is not a valid color.
			if (backgroundColor.getColor()==-1) //hex?
				hexColorStr = backgroundColor.getHexColor();
			else
				hexColorStr = getHexColorFromColorId(backgroundColor.getColor());
		}
		return Color.parseColor(hexColorStr);
	}

	public static StateListDrawable getBtBackgroundForColor(BackgroundColor color)
	{
		return getBtBackgroundForColor(color, new RectShape());
	}

	public static StateListDrawable getBtBackgroundForColor(BackgroundColor color, Shape backgroundShape)
	{
		String hexColor = "#3d3c3c";
		if (color!=null)
		{
			// Unlike getTrueColor, this checks for a non-empty hex string rather than for the -1
			// marker.
			if (color.getHexColor()!=null && !color.getHexColor().isEmpty())
				hexColor=color.getHexColor();
			else
				hexColor = getHexColorFromColorId(color.getColor());
		}
		return getBtBackgroundForColor(hexColor, "#848484", false, backgroundShape);
	}

	public static StateListDrawable getBtBackgroundForColor(String color)
	{
		return getBtBackgroundForColor(color, "#848484", false);
	}

	public static StateListDrawable getBtBackgroundForColor(String color, String pressedColor, boolean enabledState)
	{
		return getBtBackgroundForColor(color, pressedColor, enabledState, new RectShape());
	}

	public static StateListDrawable getBtBackgroundForColor(String color, String pressedColor, boolean enabledState, Shape backgroundShape)
	{
		StateListDrawable res = new StateListDrawable();
		// Fades over 200 ms when leaving a state, e.g. when a press is released.
		res.setExitFadeDuration(200);
		if (color!=null && !color.isEmpty() && pressedColor!=null && !pressedColor.isEmpty())
		{
			try
			{
				// Added first because a StateListDrawable uses the first state set that matches; a
				// button that is both disabled and pressed therefore shows the disabled color.
				if (enabledState)
				{
					ShapeDrawable disabledDrawable = new ShapeDrawable(backgroundShape.clone());
					disabledDrawable.getPaint().setColor(Color.parseColor("#848484"));
					res.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);
				}

				// Each ShapeDrawable gets its own clone of the shape, so the three drawables do
				// not share one Shape instance.
				ShapeDrawable pressedDrawable = new ShapeDrawable(backgroundShape.clone());
				pressedDrawable.getPaint().setColor(Color.parseColor(pressedColor));
				res.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);

				ShapeDrawable basicDrawable = new ShapeDrawable(backgroundShape.clone());
				basicDrawable.getPaint().setColor(Color.parseColor(color));
				// The empty state set matches every state, so it must be added last or it would
				// hide the others.
				res.addState(new int[]{}, basicDrawable);
			}
			catch (Exception e)
			{
				// A bad color string from parseColor or a failed clone lands here and gets the
				// same plain fallback as missing input.
				e.printStackTrace();
				res.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#848484")));
				res.addState(new int[]{}, new ColorDrawable(Color.parseColor("#999999")));
			}
		}
		else
		{
			res.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#848484")));
			res.addState(new int[]{}, new ColorDrawable(Color.parseColor("#999999")));
		}

		return res;
	}

}
