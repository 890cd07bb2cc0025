/*
 * Builds a fixed list of project entries from a cursor once, in the constructor, and shows their
 * names with the selected entry outlined. The first entry is always an all-projects item whose id
 * is ALL_PROJECTS. With showLocalProjectFirst, the local project follows it under the all-forms
 * label, then the other rows in cursor order. getItem returns project ids, while getView shows
 * names and compares ids with selectedProjectId.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

import java.util.ArrayList;

public final class ProjectListAdapter extends ArrayAdapter {
    // Fields
    public String selectedProjectId;
    public final Context context;
    public final ArrayList<Project> projects;

    // Constructor
    public ProjectListAdapter(Context context, Cursor cursor, boolean showLocalProjectFirst) {
        super(context, android.R.layout.simple_list_item_1);
        this.context = context;
        projects = new ArrayList<Project>();
        Project allFormsItem = new Project();
        allFormsItem.projectID = "ALL_PROJECTS";
        allFormsItem.projectName = context.getResources().getString(R.string.nav_bar_all_projects);
        projects.add(allFormsItem);

        // A null cursor leaves only the all-projects entry.
        if (cursor != null) {
            if (showLocalProjectFirst) {
                String localProjectName = context.getResources().getString(R.string.nav_bar_main_project);
                // First pass: finds the first row whose name is the local project's name and adds
                // it once, keeping its id but giving it the nav_bar_all_forms label. For example,
                // rows A, Main, B with Main as the local name give All projects, then Main's id
                // labelled as all forms, then A, then B.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (localProjectName.equals(cursor.getString(cursor.getColumnIndex("project_name")))) {
                        Project localProject = new Project();
                        localProject.projectID = cursor.getString(cursor.getColumnIndex("project_id"));
                        localProject.projectName = context.getResources().getString(R.string.nav_bar_all_forms);
                        projects.add(localProject);
                        break;
                    } else {
                        cursor.moveToNext();
                    }
                }

                // Second pass: rewinds the cursor and adds every other row; every row with the
                // local name is skipped here, duplicates included.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (!localProjectName.equals(cursor.getString(cursor.getColumnIndex("project_name")))) {
                        Project project = new Project();
                        project.projectID = cursor.getString(cursor.getColumnIndex("project_id"));
                        project.projectName = cursor.getString(cursor.getColumnIndex("project_name"));
                        projects.add(project);
                    }
                    cursor.moveToNext();
                }
            } else {
                // Without the flag, every row is added in cursor order, and the local project
                // keeps its own name.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Project project = new Project();
                    project.projectID = cursor.getString(cursor.getColumnIndex("project_id"));
                    project.projectName = cursor.getString(cursor.getColumnIndex("project_name"));
                    projects.add(project);
                    cursor.moveToNext();
                }
            }
        }
    }

    // Methods
    @Override
    public final String getItem(int index) {
        // Returns the id, not the name, so callers receive project ids such as ALL_PROJECTS.
        return projects != null ? projects.get(index).projectID : "";
    }

    @Override
    public final int getCount() {
        return projects != null ? projects.size() : 0;
    }

    @Override
    public final int getPosition(Object item) {
        return super.getPosition((String) item);
    }

    @Override
    public final View getView(int position, View inflateView, ViewGroup parent) {
        View listItemView = inflateView;
        if (listItemView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
            listItemView = layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        Project project = projects.get(position);
        TextView projectName = (TextView) listItemView.findViewById(android.R.id.text1);
        String val = "";
        if (project != null) {
            projectName.setText(project.projectName);
            val = project.projectID;
        }

        // selectedProjectId is read on every call, and the row whose id equals it gets the blue
        // border; resource 0 clears a border that a recycled row may still carry.
        projectName.setBackgroundResource(val.equals(selectedProjectId) ? R.drawable.border_blue_solid : 0);
        return listItemView;
    }

    // Inner Classes
    public class Project {
        // Fields
        String projectID;
        String projectName;

        /**
         * Although the constructor is private, the enclosing adapter can still create entries,
         * because Java allows that access inside the outer class.
         */
        private Project() {
        }
    }
}
