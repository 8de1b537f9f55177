/*
 * Month-view calendar widget: a title, previous and next buttons, and a 7-column grid. setDate
 * stores the caller's Calendar itself, and the widget then mutates it on taps and month changes.
 * calculateDays builds dayList as 35 or 42 day-number strings, padded with days from the
 * neighbouring months. It also records where the current month begins and ends in the grid. The
 * adapter styles each cell from those bounds and from enableDays, one byte per day. Whenever it
 * draws the selected cell, it reports that date to the listener. setDate has to come before any
 * tap or navigation, since those read currentCalendar.
 */
package com.ObviMex.calendar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CustomCalendar extends LinearLayout implements View.OnClickListener
{
    /**
     * These resource defaults apply when the matching XML attributes are absent.
     */
    private final int DEFAULT_DAY_TEXT_COLOR = R.color.pale_grey;
    private final int ENABLE_DAY_TEXT_COLOR = R.color.selector_calendar_enable;
    private final int DISABLE_DAY_TEXT_COLOR = R.color.selector_calendar_disable;

    private final int DEFAULT_CELL_BACKGROUND = R.color.transparent;
    private final int ENABLE_CELL_BACKGROUND = R.drawable.calendar_enable;
    private final int DISABLE_CELL_BACKGROUND = R.drawable.calendar_disable;

    private OnDateSelectEventListener onDateSelectEventListener;

    /**
     * firstDayPosition is the grid index of day 1, and lastDayPosition is the index of the month's
     * last day. Cells outside that range belong to the neighbouring months.
     */
    private int firstDayPosition;
    private int lastDayPosition;
    private int todayPosition;
    
    private Calendar currentCalendar;

    private TextView txt_CustomCalendar_YearMonth;
    private GridView gridView_CustomCalendar;
    private CalendarCellAdapter adapter;
    
    private Context context;
    /**
     * Set only by the attribute constructors. initLayout reads it once and recycles it.
     */
    private TypedArray typedArray;

    private ColorStateList defaultDayTextColor;
    private ColorStateList enableDayTextColor;
    private ColorStateList disableDayTextColor;

    private int defaultCellBackGround = DEFAULT_CELL_BACKGROUND;
    private int enableCellBackGround = ENABLE_CELL_BACKGROUND;
    private int disableCellBackGround = DISABLE_CELL_BACKGROUND;

    private List<String> dayList;
    /**
     * 1-based day of the shown month; it stays -1 until setDate runs calculateDays.
     */
    private int selectedDay = -1;


    public CustomCalendar(Context context)
    {
        super(context);
        this.context = context;
        initLayout();
    }

    public CustomCalendar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomCalendar, 0, 0);
        this.context = context;
        initLayout();
    }
    
    public CustomCalendar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomCalendar, 0, 0);
        initLayout();
    }

    /**
     * Returns 0 for anything Integer.parseInt rejects, including null, so a bad string such as "x"
     * selects day 0.
     */
    public static int tryPaseInteger(String value)
    {
        int result = 0;

        try
        {
            result = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    private void initLayout()
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_custom_calendar, this);
        txt_CustomCalendar_YearMonth = (TextView) findViewById(R.id.txt_CustomCalendar_YearMonth);

        // Each color falls back to its resource default when the attribute is missing.
        if (typedArray != null)
        {
            defaultDayTextColor = typedArray.getColorStateList(R.styleable.CustomCalendar_defaultDayTextColor);
            if (defaultDayTextColor == null) defaultDayTextColor = getResources().getColorStateList(DEFAULT_DAY_TEXT_COLOR);

            enableDayTextColor = typedArray.getColorStateList(R.styleable.CustomCalendar_enableDayTextColor);
            if (enableDayTextColor == null) enableDayTextColor = getResources().getColorStateList(ENABLE_DAY_TEXT_COLOR);

            disableDayTextColor = typedArray.getColorStateList(R.styleable.CustomCalendar_disableDayTextColor);
            if (disableDayTextColor == null) disableDayTextColor = getResources().getColorStateList(DISABLE_DAY_TEXT_COLOR);

            defaultCellBackGround = typedArray.getResourceId(R.styleable.CustomCalendar_defaultCellBackGround, DEFAULT_CELL_BACKGROUND);
            enableCellBackGround = typedArray.getResourceId(R.styleable.CustomCalendar_enableCellBackGround, ENABLE_CELL_BACKGROUND);
            disableCellBackGround = typedArray.getResourceId(R.styleable.CustomCalendar_disableCellBackGround, DISABLE_CELL_BACKGROUND);
            typedArray.recycle();
        }


        findViewById(R.id.btn_CustomCalendar_Prev).setOnClickListener(this);
        findViewById(R.id.btn_CustomCalendar_Next).setOnClickListener(this);

        gridView_CustomCalendar = (GridView) findViewById(R.id.gridView_CustomCalendar);
        // One column per weekday, Sunday first; calculateDays gives 5 or 6 rows.
        gridView_CustomCalendar.setNumColumns(7);

        gridView_CustomCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id)
            {
                // Taps on padding cells from the neighbouring months are ignored.
                if (position < firstDayPosition || position > lastDayPosition) return;
                // The new day is written into currentCalendar. The redraw that follows marks that
                // cell in getView, which fires the listener.
                selectedDay = tryPaseInteger(dayList.get(position));
                currentCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void scrolltoBottom()
    {
        // Scrolls to the selected cell; with firstDayPosition 3 and selectedDay 15, that is
        // position 17.
        gridView_CustomCalendar.smoothScrollToPosition(firstDayPosition + selectedDay - 1);
    }

    public void setDate(Calendar calendar)
    {
        currentCalendar = calendar;
        bindGridView();
    }
    
    /**
     * 달력 색칠용으로 데이터의 값이 (바이트의 값이)0가 아닌 날만 활성 색으로 채운다 
     */

    private byte[] enableDays;

    /**
     * Index 0 is day 1, because getView reads enableDays[position - firstDayPosition]. The array
     * must therefore hold at least as many entries as the month has days. Only positive bytes
     * count as enabled; zero and negative ones get the disabled style.
     */
    public void setEnableDayArray(byte[] enableDays)
    {
        this.enableDays = enableDays;
        // The adapter is null until setDate first binds the grid.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setOnDateSelectEventListener(OnDateSelectEventListener listener)
    {
        this.onDateSelectEventListener = listener;
    }

    /**
     * 해당월에 표시할 일수를 구해서 GridView로 출력
     */
    private void bindGridView()
    {
        // A new adapter is built each time because dayList is replaced by calculateDays.
        calculateDays();

        adapter = new CalendarCellAdapter(context, R.layout.cell_custom_calendar);
        gridView_CustomCalendar.setAdapter(adapter);
    }

    /**
     * 해당월에 표시할 일수 list를 구함
     */
    private void calculateDays()
    {
        int presentYear = currentCalendar.get(Calendar.YEAR);
        int presentMonth = currentCalendar.get(Calendar.MONTH);

        int month_StartDay = currentCalendar.getActualMinimum(Calendar.DAY_OF_MONTH);//한달의 최소값
        int month_EndDay = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);//한달의 최대값

        // The selection starts at the day already set in the caller's Calendar.
        selectedDay = currentCalendar.get(Calendar.DATE);

        Locale locale = getResources().getConfiguration().locale;
        // The title puts the year first only when RappManager.getInstance().mTimeLocale equals
        // TIME_LOCALE_Y_M_D.
        SimpleDateFormat fmt = RappManager.getInstance().mTimeLocale == RappManager.TIME_LOCALE_Y_M_D
                ? new SimpleDateFormat("yyyy MMMM", locale)
                : new SimpleDateFormat("MMMM yyyy", locale);

        txt_CustomCalendar_YearMonth.setText(fmt.format(currentCalendar.getTime()));

        //1일이 무슨 요일인지 계산
        Calendar c = Calendar.getInstance();
        // Year, month and day are all set before any get, so the lenient recalculation runs once,
        // with day 1. Today being the 31st therefore cannot roll the date into a later month.
        c.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
        c.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH));
        c.set(Calendar.DAY_OF_MONTH, month_StartDay);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so start is the number of leading
        // padding cells. A month beginning on Wednesday gives 4 - 1 = 3.
        int start = c.get(Calendar.DAY_OF_WEEK) - 1;
        int length = start;

        firstDayPosition = start;
        todayPosition = start + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;

        // With start 3 and a 31-day month, lastDayPosition is 3 + 31 - 1 = 33.
        lastDayPosition = start + month_EndDay - 1;
        length += month_EndDay;

        // Six rows are needed when the month's cells pass 35. For example, start 5 with 31 days
        // ends at index 35, that is 36 cells, so the grid gets 42 cells. Start 3 with 31 days ends
        // at index 33 and fits in 35.
        if (lastDayPosition + 1 > 35)//달력이 5줄에 들어갈지 6줄에 들어갈지 계산
            length = 42;
        else
            length = 35;

        String[] days = new String[length];
        // month_StartDay is 1 here, so day i lands at index start + i - 1.
        for (int i = month_StartDay; i <= month_EndDay; i++)
            days[start + i - 1] = "" + i;

        //이전달의 마지막 날짜들과 다음달의 첫 날짜들로 빈칸을 채움
        Calendar lastCal = Calendar.getInstance();
        // The day is set to 1 before the month changes, so a long current month does not overflow
        // into the one after the target.
        lastCal.set(Calendar.DAY_OF_MONTH, 1);
        // January's previous month is December of the previous year.
        if (presentMonth == Calendar.JANUARY)
        {
            lastCal.set(Calendar.YEAR, presentYear - 1);
            lastCal.set(Calendar.MONTH, Calendar.DECEMBER);
        }
        else
        {
            lastCal.set(Calendar.YEAR, presentYear);
            lastCal.set(Calendar.MONTH, presentMonth - 1);
        }
        int lastDay = lastCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The leading cells count up to the previous month's last day. With a 30-day previous
        // month and start 3, day is 28, so cells 0 to 2 read 28, 29 and 30.
        int day = lastDay - start + 1;
        for (int i = 0; i < start; i++)
            days[i] = "" + (day + i);
        // The trailing cells restart at 1. With length 35 and lastDayPosition 33, index 34 gets
        // "1".
        for (int i = 1; i < length - lastDayPosition; i++)
            days[lastDayPosition + i] = "" + i;

        // Arrays.asList gives a fixed-size list backed by the days array; the adapter only reads
        // from it.
        dayList = Arrays.asList(days);
    }

    /**
     * 다음달을 보여주는 함수
     */
    private void showNextMonth()
    {
        // December moves to January of the next year. In the other months, Calendar.add clamps the
        // day, so January 31 becomes the last day of February.
        if (currentCalendar.get(Calendar.MONTH) == Calendar.DECEMBER)
        {
            currentCalendar.add(Calendar.YEAR, 1);
            currentCalendar.set(Calendar.MONTH, Calendar.JANUARY);
        }
        else
            currentCalendar.add(Calendar.MONTH, 1);
        
        // The enabled days belonged to the month that was shown, so they are cleared; the caller
        // must supply the new month's array through setEnableDayArray.
        enableDays = null;
        
        bindGridView();
    }

    /**
     * 이전달을 보여주는 함수
     */
    private void showPrevMonth()
    {
        if (currentCalendar.get(Calendar.MONTH) == Calendar.JANUARY)
        {
            currentCalendar.add(Calendar.YEAR, -1);
            currentCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
        }
        else
            currentCalendar.add(Calendar.MONTH, -1);

        // Cleared for the same reason as in showNextMonth. January moves to December of the
        // previous year.
        enableDays = null;

        bindGridView();
    }


    /**
     * 사용자 뷰 이벤트 리스너
     */
    @Override//이전 다음달 버튼
    public void onClick(View v)
    {
        // Both month buttons share this listener and are told apart by view id.
        if (v.getId() == R.id.btn_CustomCalendar_Prev)
            showPrevMonth();
        else if (v.getId() == R.id.btn_CustomCalendar_Next)
            showNextMonth();
    }

    /**
     * 스와이프 이벤트 리스너 <br/>
     * 좌에서 우로 스와이프 : 이전달<br/>
     * 우에서 좌로 스와이프 : 다음달<br/>
     */
    class OnSwipeTouchListener implements View.OnTouchListener
    {

        private final GestureDetector gestureDetector;

        public OnSwipeTouchListener(Context context)
        {
            gestureDetector = new GestureDetector(context, new GestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // The detector's result is returned. False lets the view's own touch handling process
            // the event.
            return gestureDetector.onTouchEvent(event);
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener
        {

            /**
             * Distance is in pixels and velocity in pixels per second.
             */
            private static final int SWIPE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onDown(MotionEvent e)
            {
                // Returning false leaves the down event to the view's own handling.
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                boolean result = false;
                try
                {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // Only mostly horizontal flings count. A fling with diffX -150, diffY 40 and
                    // velocityX -800 passes both thresholds and, because it moves leftward, shows
                    // the next month.
                    if (Math.abs(diffX) > Math.abs(diffY))
                    {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
                        {
                            if (diffX > 0)
                                showPrevMonth();
                            else
                                showNextMonth();
                            result = true;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return result;
            }
        }

    }
    
    private class CalendarCellAdapter extends ArrayAdapter<String>
    {
        private LayoutInflater inflater;
        private int resourceId;

        public CalendarCellAdapter(Context context, int textViewResourceId)
        {
            // The current dayList is passed up, and the overrides below read the same list.
            super(context, textViewResourceId, dayList);
            this.resourceId = textViewResourceId;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return dayList.size();
        }
        
        @Override
        public String getItem(int position)
        {
            return dayList.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A null convertView means no recycled cell is available, so a new one is inflated.
            if (convertView == null)
                convertView = inflater.inflate(resourceId, null);

            TextView txt_Cell = (TextView) convertView.findViewById(R.id.txt_Cell_CustomCalendar);

            // When enableDays is null, cells inside the month keep the text color and background
            // they already have.
            if (position < firstDayPosition || position > lastDayPosition)
            {
                txt_Cell.setTextColor(defaultDayTextColor);
                txt_Cell.setBackgroundResource(defaultCellBackGround);
            }
            else if (enableDays != null)
            {
                // Position 10 with firstDayPosition 3 reads enableDays[7], which is day 8.
                if (enableDays[position - firstDayPosition] > 0)
                {
                    txt_Cell.setTextColor(enableDayTextColor);
                    txt_Cell.setBackgroundResource(enableCellBackGround);
                }
                else
                {
                    txt_Cell.setTextColor(disableDayTextColor);
                    txt_Cell.setBackgroundResource(disableCellBackGround);
                }
            }

            // With firstDayPosition 3 and selectedDay 15, position 17 is the selected cell.
            boolean isSelected = position == firstDayPosition + selectedDay - 1 ? true : false;

            txt_Cell.setSelected(isSelected);
            if (isSelected)
            {
                // The listener is called, with no null check, every time the selected cell is
                // drawn, so it fires on each redraw and not only on taps. The flag is true only
                // when the array covers the selected day and that day's byte is positive.
                if (enableDays != null && enableDays.length >= selectedDay && enableDays[position - firstDayPosition] > 0)
                    onDateSelectEventListener.onDateSelected(currentCalendar, true);
                else
                    onDateSelectEventListener.onDateSelected(currentCalendar, false);
            }
            txt_Cell.setText(dayList.get(position));

            return convertView;
        }
                
    }
    
    public interface OnDateSelectEventListener
    {
        /**
         * currentTime is the widget's own Calendar, which later taps and navigation change.
         */
        public void onDateSelected(Calendar currentTime, boolean events);
    }

}
