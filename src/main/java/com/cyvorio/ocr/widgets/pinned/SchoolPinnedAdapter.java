/*
 * Gives PinnedSectionAdapter SchoolItem text and first-in-section flags. Rows are never
 * highlighted, since isRowSelected keeps its default of false.
 */
package com.cyvorio.ocr.widgets.pinned;

import android.content.Context;

import com.cyvorio.ocr.modules.profile.location.OnlineSchoolInfo.SchoolItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Schools grouped under their initial letter. A header row is a SchoolItem with an empty schoolId
 * whose schoolName is the letter.
 */
public class SchoolPinnedAdapter extends PinnedSectionAdapter {

    public SchoolPinnedAdapter(Context context, List<SchoolItem> schools, ArrayList<Integer> sections) {
        super(context, schools, sections);
    }

    @Override
    protected String getRowText(int position) {
        // Header rows and item rows both read schoolName, which is why a header row stores its
        // letter there.
        return ((SchoolItem) getItem(position)).schoolName;
    }

    @Override
    protected boolean isFirstInSection(int position) {
        return ((SchoolItem) getItem(position)).isFirst;
    }
}
