package unnamed;

import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

public interface DateSelectListener {
    /** The range picked: from the start of the first day to the end of the last one. */
    void onDateSelected(DateScrollerDialog dialog, long startTime, long endTime);
}
