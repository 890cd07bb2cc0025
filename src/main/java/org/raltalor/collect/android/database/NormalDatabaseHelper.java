package org.raltalor.collect.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Open helper of the plain (unencrypted) app database, used by FileDbAdapter2 flavor 1. It
 * creates the tables that no create*Table method makes; FileDbAdapter.createTables adds the rest.
 */
public class NormalDatabaseHelper extends SQLiteOpenHelper {

    public NormalDatabaseHelper(Context context) {
        super(context, FileDbAdapter.DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : NormalDatabaseHelper.BASE_TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema so far
    }

    /** The files and mobile tables and the notice and geofence tables the adapter reads. */
    static final String[] BASE_TABLES = {
        "create table files (_id integer primary key autoincrement, path text not null, hash text not null, type text not null, status text not null, display text not null, meta text not null, createdate text, project_id text, project_name text, sms_key text, form_id text, form_name text, form_key text, form_version text, form_record_name text, form_icon_url text, form_icon_text text, review_status text, req_completed text, sequence text, schedule_submit_date text, start_time text, end_time text, caregiver_id text, caregiver_name text, bulk_signature text, custom_seq_no text, last_send_edited text, last_send_edited_id text, mobilekey text);",
        "create table mobile (_id integer primary key autoincrement, mobilekey text not null, phonenumber text not null, pin text not null, nickname text not null);",
        "create table notices (_id integer primary key autoincrement, noticeKey text, title text, body text, url text, expiry_date text, dispIndex integer, update_date text, dismissed integer default 0);",
        "create table notification (_id integer primary key autoincrement, recordKey text, key text, body text, dismissed integer default 0);",
        "create table geofence (_id integer primary key autoincrement, geofence_key text, name text, description text, address text, latitude text, longitude text, radius text, geofence_type text, record_key text, mobile_unit_key text, holding_until_depart text, send_dispatch_after integer);",
        "create table geofence_event (_id integer primary key autoincrement, geofence_key text, event_type text, event_date text, timezone_offset text, latitude text, longitude text, altitude text, accuracy text, mobile_unit_key text);",
    };
}
