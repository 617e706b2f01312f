/*
 * Converts between one Date and four wheel positions. Day positions count back from lastDay, whose
 * day is the last item, while hour, minute and AM/PM positions are the calendar fields. The date
 * getter reads positions into a Date, and show does the reverse. Every wheel's settle fires one
 * shared handler, which reads date and passes it to the listener. setMaxDate and setIsAmPm read
 * the shown date first, rebuild the items, then show that date again.
 */
package com.brarolia.V1Driver.Pickers

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.brarolia.V1Driver.Pickers.widget.WheelPicker
import com.brarolia.V1Driver.Pickers.widget.WheelThingPicker
import java.text.DateFormat
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date

/**
 * A date and time picker made of wheels: day, hour, minute and, in 12-hour mode, AM/PM. The day
 * wheel runs back DAYS days from the maximum date (today until one is set). It starts at now.
 */
class SingleDateAndTimePicker : LinearLayout
{
    constructor (context: Context) : super(context) { init() }
    constructor (context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) { init() }

    interface Listener {
        fun onDateChanged(displayed: String?, date: Date?)
    }

    companion object {
        const val DAYS = 3 * 365
    }

    private val dayWheel = WheelThingPicker(context)
    private val hourWheel = WheelThingPicker(context)
    private val minuteWheel = WheelThingPicker(context)
    private val amPmWheel = WheelThingPicker(context)
    private var maxDate: Date? = null
    private var isAmPm = !android.text.format.DateFormat.is24HourFormat(context)
    private var listener: Listener? = null
    // Midnight starting the last day on the day wheel.
    private var lastDay = startOfDay(Date())

    private fun init() {
        orientation = HORIZONTAL
        // Width 0 with weights shares the row 2:1:1:1, with the day wheel taking two shares; the
        // hidden AM/PM wheel takes no share.
        addView(dayWheel, LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f))
        for (wheel in listOf(hourWheel, minuteWheel, amPmWheel))
            addView(wheel, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val changed = object : WheelPicker.OnItemSelectedListener {
            override fun onItemSelected(picker: WheelPicker, data: Any?, position: Int) {
                val date = this@SingleDateAndTimePicker.date
                listener?.onDateChanged(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date), date)
            }
            override fun onCurrentItemOfScroll(picker: WheelPicker, position: Int) {}
        }
        for (wheel in listOf(dayWheel, hourWheel, minuteWheel, amPmWheel))
            wheel.setOnItemSelectedListener(changed)
        minuteWheel.setItems((0..59).map { String.format("%02d", it) })
        // amPmStrings lists AM then PM, so positions 0 and 1 match the hour / 12 that show and the
        // getter use.
        amPmWheel.setItems(DateFormatSymbols.getInstance().amPmStrings.toList())
        fillDays()
        fillHours()
        show(Date())
    }

    /** The day and time the wheels show, no later than the maximum date. */
    val date: Date
        get() {
            val calendar = lastDay.clone() as Calendar
            // The last position, DAYS - 1, adds 0 days and so gives lastDay; position 0 goes back
            // 1094 days.
            calendar.add(Calendar.DAY_OF_MONTH, dayWheel.currentItemPosition - (DAYS - 1))
            var hour = hourWheel.currentItemPosition
            if (isAmPm)
                // In 12-hour mode, item "3" is position 3 and PM adds 12, giving 15; item "12"
                // with AM is position 0, which is hour 0.
                hour += 12 * amPmWheel.currentItemPosition
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            // Seconds and milliseconds stay 0 from lastDay, so the result always falls on a whole
            // minute.
            calendar.set(Calendar.MINUTE, minuteWheel.currentItemPosition)
            val shown = calendar.time
            val max = maxDate
            // Only the returned value is clamped; the wheels may still show a later time than
            // maxDate.
            return if (max != null && shown.after(max)) max else shown
        }

    fun setMaxDate(date: Date) {
        // Read before lastDay moves, because the same day position means a different day once it
        // does.
        val shown = this.date
        maxDate = date
        lastDay = startOfDay(date)
        fillDays()
        show(if (shown.after(date)) date else shown)
    }

    fun setIsAmPm(amPm: Boolean) {
        val shown = date
        isAmPm = amPm
        fillHours()
        show(shown)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    var selectedTextColor: Int = dayWheel.selectedTextColor
        set(value) {
            field = value
            for (wheel in listOf(dayWheel, hourWheel, minuteWheel, amPmWheel))
                wheel.selectedTextColor = value
        }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        for (wheel in listOf(dayWheel, hourWheel, minuteWheel, amPmWheel))
            wheel.isEnabled = enabled
    }

    private fun fillDays() {
        val format = DateFormat.getDateInstance(DateFormat.MEDIUM)
        val day = lastDay.clone() as Calendar
        day.add(Calendar.DAY_OF_MONTH, -(DAYS - 1))
        val days = ArrayList<String>()
        for (i in 0 until DAYS) {
            days.add(format.format(day.time))
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
        dayWheel.setItems(days)
    }

    // 12-hour mode lists 12, 1 … 11, so the position is the hour of day modulo 12.
    private fun fillHours() {
        hourWheel.setItems(if (isAmPm) (0..11).map { if (it == 0) "12" else it.toString() } else (0..23).map { String.format("%02d", it) })
        amPmWheel.visibility = if (isAmPm) VISIBLE else GONE
    }

    // Moves the wheels to the date; a day before the wheel's first shows as the first.
    private fun show(date: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Rounding absorbs days of 23 or 25 hours: a 23-hour gap is 0.96 days and counts as 1. A
        // date after lastDay gives a position past the end, which the wheel clamps to the last
        // item.
        val daysBack = Math.round((lastDay.timeInMillis - startOfDay(date).timeInMillis) / 86400000.0).toInt()
        dayWheel.selectedItemPosition = DAYS - 1 - daysBack
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        hourWheel.selectedItemPosition = if (isAmPm) hour % 12 else hour
        // For example, 15:40 gives hour position 3 in 12-hour mode and AM/PM position 1. In
        // 24-hour mode the hidden AM/PM wheel is still set, but the getter ignores it.
        amPmWheel.selectedItemPosition = hour / 12
        minuteWheel.selectedItemPosition = calendar.get(Calendar.MINUTE)
    }

    private fun startOfDay(date: Date): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }
}
