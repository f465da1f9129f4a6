/*
 * Fills a scrolling list of extra store details, and which sections it shows depends on the
 * app_name string resource. One brand gets opening hours, another the store manager section, and a
 * third gets both, manager first. The manager name arrives as an Intent extra. The opening hours
 * come from the store held by the application singleton: one name row per department, followed by
 * its current hours merged into day ranges. Each section is inflated from a layout and appended to
 * the scrollable container.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.butik.Aabningstider;
import dk.tallazo.coop.generic.data.entities.butik.Afdelinger;
import dk.tallazo.coop.generic.data.entities.butik.Butik;
import dk.tallazo.coop.generic.data.entities.butik.OpeningHours;
import dk.tallazo.coop.generic.ui.generic.ActivityButikCommon;

import java.util.Calendar;
import java.util.List;

public class ButikDetailedMoreActivity extends ActivityButikCommon {

    public static final String KEY_UDDELER = "uddeler";
    public static final String KEY_MARKERINGER = "markeringer";

    private static final String TAG = ButikDetailedMoreActivity.class.getSimpleName();
    LinearLayout scrollable;
    protected LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.control_scroll_view);
        scrollable = (LinearLayout) findViewById(R.id.scrollable);
        // All fill methods depend on this inflater and on scrollable, so both must be set before
        // any section is built.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // The app name must equal one of the three constants exactly; with any other name no
        // section is added and the screen stays empty.
        if (getString(R.string.app_name).equals(MyApplication.APP_NAME_SUPERBRUGSEN)) {
            fillOpeningHoursSection();
        } else if (getString(R.string.app_name).equals(MyApplication.APP_NAME_IRMA)) {
            fillButikschefSection();
        } else if (getString(R.string.app_name).equals(MyApplication.APP_NAME_KVICKLY)) {
            // Call order sets the on-screen order, since each section is appended to the end of
            // scrollable.
            fillButikschefSection();
            fillOpeningHoursSection();
        }

        FlurryAgent.logEvent(TAG, null);
    }





    protected void fillButikschefSection() {

        Intent intent = getIntent();
        String uddeler = null;
        // Without the extra, uddeler stays null and the TextView shows empty text.
        if (intent.hasExtra(KEY_UDDELER)) {
            uddeler = intent.getStringExtra(KEY_UDDELER);
        }

        View butikSchefView = inflater.inflate(R.layout.control_butik_more_item, null);
        TextView tvTitle = (TextView) butikSchefView.findViewById(R.id.title);
        TextView tvText = (TextView) butikSchefView.findViewById(R.id.text);
        tvTitle.setText(getString(R.string.butikschef));
        int sectionHeaderColor = getResources().getColor(R.color.butik_list_item_header);
        tvTitle.setTextColor(sectionHeaderColor);
        tvText.setText(uddeler);
        scrollable.addView(butikSchefView);

    }

	public void fillOpeningHoursSection() {

	    // access
	    Butik butik = MyApplication.getInstance().getCurrentButik();
	    // Assumes the application already holds a current store with a non-null department array.
	    Afdelinger[] afdelingers = butik.afdelinger;
	    // return if no afdelinger
	    if (butik.afdelinger.length == 0)  {
	        // With no departments the method stops before the "Ekstra" header, so no empty header
	        // is shown.
	        return;
	    }

	    // label "extra"
        ViewGroup sectionHeaderViewGroup = (ViewGroup) inflater.inflate(R.layout.control_butik_dept_name,
                scrollable, true);
        // With attachToRoot true, inflate returns scrollable itself, so this lookup searches all
        // its content and styles the first butik_title found; the header must therefore be the
        // first such view in it.
        TextView sectionHeaderTextView = (TextView) sectionHeaderViewGroup.findViewById(R.id.butik_title);
        int sectionHeaderColor = getResources().getColor(R.color.butik_list_item_header);
        sectionHeaderTextView.setTextColor(sectionHeaderColor);
        sectionHeaderTextView.setTypeface(Typeface.DEFAULT_BOLD);
        sectionHeaderTextView.setText("Ekstra");

        for (int i=0; i<butik.afdelinger.length; i++) {
            Aabningstider aabningstider = afdelingers[i].aabningstider;
            // Passing scrollable with attachToRoot false gives the row the parent's layout params;
            // the explicit addView then puts it after the header.
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.control_butik_dept_name, scrollable, false);
            TextView title = (TextView) view.findViewById(R.id.butik_title);
            title.setText(afdelingers[i].navn);
            LogWrapper.i(TAG, "fillOpeningHoursSection() " + afdelingers[i].navn);
            scrollable.addView(view);

            // prepare extract ranges
            OpeningHours[] aktuelle = aabningstider.aktuelle;
            List<OpeningHoursDayRange> aktuelleRanges = mergeDaysToRanges(aktuelle);
            // The week number comes from the default Calendar, so it follows the device locale's
            // week rules, and it is the same for every department.
            int weekOfYear = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);

            // make views
            String stringWeekOfYear = getString(R.string.title_aktuelle, weekOfYear);
            // If the merge yields no ranges, the department shows only its name row.
            makeViewForOpeningHours(scrollable, stringWeekOfYear, aktuelleRanges);
        }

	}

	public void makeViewForOpeningHours(ViewGroup openHoursSection, String title,
	        List<OpeningHoursDayRange> rangesList) {

        // A null or empty list adds nothing, not even the subtitle block.
        if (rangesList == null || rangesList.size() <= 0) {
            return;
        }

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.control_butik_subtitle_more, openHoursSection, false);
        ViewGroup rangesContainer = (ViewGroup) view.findViewById(R.id.butik_openhours_container_inner);
        // The block is added before its rows are filled, and the rows go into its inner container
        // in list order.
        openHoursSection.addView(view);

        for (OpeningHoursDayRange range : rangesList) {
            ViewGroup rangeLayout = (ViewGroup) inflater.inflate(
                    R.layout.control_butik_openhours_item_more, rangesContainer, false);

            TextView tvDays = (TextView) rangeLayout.findViewById(R.id.days_of_week);
            TextView tvHours = (TextView) rangeLayout.findViewById(R.id.hours);

            tvDays.setText(range.label);
            tvHours.setText(range.hours);
            rangesContainer.addView(rangeLayout);


        }

    }




}
