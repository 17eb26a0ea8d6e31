/*
 * Shows a single row of weather forecasts. setForecasts makes the number of children match the
 * list, giving each new child a ForecastHolder tag, then fills in the day, temperature and icon.
 * onMeasure adds up child widths from left to right until the width limit is reached. It then
 * stores a per-child gap in layoutPadding. onLayout reads that gap to place the children, so it
 * depends on a measure pass having set it, and it hides any child that would cross the right edge.
 */
package com.obdaro.android.mln.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherWidgetData
import com.obdaro.android.mln.kotlin.allViews
import com.obdaro.android.tools.view.MeasureUtils
import com.squareup.picasso.Picasso

class WeatherForecastView @JvmOverloads constructor(
        context: Context, attrSet: AttributeSet? = null, defStyle: Int = 0
) : ViewGroup(context, attrSet, defStyle) {

    /**
     * Written by onMeasure and read by onLayout, where it is added after each placed child as
     * extra horizontal space.
     */
    private var layoutPadding: Int = 0

    fun setForecasts(data: List<WeatherWidgetData.Forecast>) {
        // remove surplus children from the end so the remaining indices stay valid
        ((childCount - 1) downTo data.size).forEach {
            // The holder tag is cleared before the view is dropped.
            getChildAt(it)?.tag = null
            removeViewAt(it)
        }

        val inf = LayoutInflater.from(context)
        (childCount .. (data.size-1)).forEach {
            // Inflating with attachToRoot false gives layout params from this parent, while
            // addView does the attaching.
            inf.inflate(R.layout.weather_widget_forecast, this, false).let {
                it.tag = ForecastHolder(it)
                addView(it)
            }
        }

        val res = context.resources
        // The loops above leave the child count equal to data.size, so index stays inside data.
        // The cast fails for a child without a ForecastHolder tag.
        allViews().withIndex().forEach { (index, view) ->
            (view.tag as ForecastHolder).let {
                val forecast = data[index]
                it.dayView.text = forecast.dayOfWeek
                it.tempView.text = res.getString(R.string.temperature_format, forecast.temperature)

                // fit() waits until iconView has a size, and centerInside scales the icon without
                // cropping.
                Picasso.with(context).load(forecast.iconUrl)
                        .fit().centerInside()
                        .into(it.iconView)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A bound of 0 means there is no width limit, so every child is counted.
        val bound = when (View.MeasureSpec.getMode(widthMeasureSpec)) {
            View.MeasureSpec.UNSPECIFIED -> 0
            else -> View.MeasureSpec.getSize(widthMeasureSpec)
        }

        var currentHeight = paddingTop + paddingBottom
        var currentWidth = paddingLeft + paddingRight
        var measuredChildren = 0
        var maxColumnWidth = 0

        measure@ for (child in allViews()) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val childWidth = child.measuredWidth + MeasureUtils.getMarginWidth(child)

            when {
                // Measuring stops at the first child that overflows, even if later ones are
                // narrower. With a bound of 300, no padding and 100-wide children, three fit.
                bound > 0 && currentWidth + childWidth > bound -> break@measure
                else -> {
                    maxColumnWidth = Math.max(childWidth, maxColumnWidth)
                    measuredChildren += 1
                    currentWidth += MeasureUtils.getMarginWidth(child) + child.measuredWidth
                    currentHeight = Math.max(currentHeight, paddingTop + paddingBottom + MeasureUtils.getMarginHeight(child) + child.measuredHeight)
                }
            }
        }

        // clamp width to the given MeasureSpec
        val finalWidth = MeasureUtils.clampToSpec(currentWidth, widthMeasureSpec).let {
            // If the leftover space is wider than a column, only the remainder is spread
            // as padding between the children.
            val dead = (it - currentWidth).let { space ->
                when {
                    // With a clamped width of 350, currentWidth 300 and columns 100 wide, the
                    // space is 50, so dead is 50. A space of 250 would leave 250 % 100 = 50.
                    maxColumnWidth != 0 && space > maxColumnWidth -> space % maxColumnWidth
                    else -> space
                }
            }
            layoutPadding = measuredChildren.let {
                when {
                    // Integer division: 50 spread over 3 children gives 16 each, and the 2
                    // leftover pixels stay unused at the right.
                    it > 0 -> dead / it
                    else -> 0
                }
            }
            it
        }
        // clamp height to the given MeasureSpec
        val finalHeight = MeasureUtils.clampToSpec(currentHeight, heightMeasureSpec)

        setMeasuredDimension(finalWidth, finalHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
       var currentPos = paddingLeft
        val cutOff = measuredWidth - paddingRight

        allViews().forEach {
            currentPos += MeasureUtils.getMarginLeft(it)
            when {
                // The left margin is already added, so a hidden child still moves currentPos by
                // that margin. Later children are still tested against cutOff.
                currentPos + it.measuredWidth > cutOff -> {
                    it.visibility = GONE
                    return@forEach
                }
                else -> {
                    // Only set the visibility if it actually changes
                    if (it.visibility != VISIBLE) {
                        it.visibility = VISIBLE
                    }
                }
            }
            val childTop = paddingTop + MeasureUtils.getMarginTop(it)
            it.layout(currentPos, childTop, currentPos + it.measuredWidth, childTop + it.measuredHeight)
            currentPos += MeasureUtils.getMarginRight(it) + it.measuredWidth + layoutPadding
        }
    }

    /**
     * Looks up the three forecast views once per inflated row. Each lookup throws
     * IllegalStateException if the id is missing or the view has another type.
     */
    private class ForecastHolder (rootView: View) {

        companion object {
            fun create(inflater: LayoutInflater, parent: ViewGroup): ForecastHolder {
                // The throw below runs only if inflate returns null.
                val newView = inflater.inflate(R.layout.weather_widget_forecast, parent, false)
                        ?: throw IllegalStateException("Failed to create forecast view")
                return ForecastHolder(newView)
            }
        }
        val layout: Int = R.layout.weather_widget_forecast
        val dayView: TextView = (rootView.findViewById<View>(R.id.day_of_week) as? TextView) ?: throw IllegalStateException("Unable to find view with id ${R.id.day_of_week} and type ${TextView::class.java.simpleName}")
        val iconView: ImageView = (rootView.findViewById<View>(R.id.forecast_icon) as? ImageView) ?: throw IllegalStateException("Unable to find view with id ${R.id.forecast_icon} and type ${ImageView::class.java.simpleName}")
        val tempView: TextView = (rootView.findViewById<View>(R.id.forecast_temp) as? TextView) ?: throw IllegalStateException("Unable to find view with id ${R.id.forecast_temp} and type ${TextView::class.java.simpleName}")
    }
}
