/*
 * Serves two JavaScript handlers, one that adds an event to the device calendar and one that
 * removes a matching event, and answers through the given JSResponse. receiveJsMsg validates the
 * parameters and parses the data into a CalenderEvent. On Android 6 and later it requests calendar
 * read and write permission when either is missing. In that case it registers a page-status
 * listener that runs the chosen action once the permission result arrives. insertCalendarEvent and
 * deleteCalendarEvent both target the first calendar the provider lists, or id "1" if none. They
 * match events by title, description, location, start and end, and report success or one of the
 * error codes below.
 */
package com.lantalio.hy.plugin.calendar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.lantalio.hy.context.AbstractHyPageStatus;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.LogUtil;

/**
 * 向日历中添加或删除事件
 */

public class CalendarEventPlugin implements HyPlugin {

    // Projection array.
    public static final String[] EVENT_PROJECTION = new String[]{
            Calendars._ID,                           // 0
            Calendars.DELETED,                        // 1
    };

    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    /**
     * Insert reads the DELETED column through this index, so a match already marked deleted counts
     * as absent.
     */
    private static final int PROJECTION_DELETED_INDEX = 1;

    /**
     * The permission listener reacts only to results with this code and stays registered through
     * any other result.
     */
    private static final int PERMISSION_REQUEST_CODE_CALENDAR = 7; //申请calendar权限的requestCode



    //----- 出错代码 -------
    private static final int ERROR_CODE_JSON_PARSE_ERROR = 233; // json解析失败
    private static final int ERROR_CODE_INVALID_PARAM = 234; //参数不合法
    private static final int ERROR_CODE_NATIVE_EXCEPTION = 235; // native返回异常
    private static final int ERROR_CODE_NO_PERMISSION = 236; //未获取到系统日历权限
    private static final int ERROR_CODE_EVENTID_INVALID = 237; // 返回的eventId不合法

    /**
     * Set again from the calling view on each receiveJsMsg. The permission listener reads this
     * field when it runs, not a copy, so a later call changes the context a waiting listener uses.
     */
    private Context context;

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestory() {
    }

    /**
     * 是否拥有权限
     */
    public static boolean hasPermission(Context context, String permission) {
        // True only for PERMISSION_GRANTED; any other check result gives false.
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    @PluginAnnotation(name = "insertCalendarEvent | deleteCalendarEvent")
    public void receiveJsMsg(final JSResponse jsResponse, final String handlerName) {
        try {
            final ContextParam contextParam = jsResponse.getContextParam();
            // All three must be present; when contextParam itself is null, the error carries null
            // data.
            if (contextParam == null || contextParam.hyView == null || contextParam.data == null) {
                LogUtil.d("calendartest","param 不合法");
                jsResponse.error(ERROR_CODE_INVALID_PARAM, "参数不合法", contextParam == null ? null : contextParam.data);
                return;
            }
            context = contextParam.hyView.getContext();
            // Round-trips the data through JSON text to bind it to CalenderEvent; an exception
            // thrown here reaches the outer catch and is reported as ERROR_CODE_NATIVE_EXCEPTION.
            final CalenderEvent calenderEvent = JSON.parseObject(contextParam.data.toJSONString(), CalenderEvent.class);
            if (calenderEvent == null) {
                jsResponse.error(ERROR_CODE_JSON_PARSE_ERROR, "JSON 解析失败", contextParam.data);
                return;
            }
            // Runtime permissions exist only from API 23; older versions go straight to the action
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both permissions are checked because insert and delete each query the provider
                // before writing.
                if(!hasPermission(context, Manifest.permission.WRITE_CALENDAR) || !hasPermission(context,Manifest.permission.READ_CALENDAR)){
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_CALENDAR,Manifest.permission.READ_CALENDAR},PERMISSION_REQUEST_CODE_CALENDAR);
                    // The permission result arrives later through the page's status callbacks, so
                    // the pending action waits in this listener instead of running now.
                    contextParam.hyView.addHyPageStatus(new AbstractHyPageStatus() {
                        @Override
                        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                            if(requestCode == PERMISSION_REQUEST_CODE_CALENDAR){
                                // Only the first result, for WRITE_CALENDAR, decides. If write is
                                // granted and read is denied, the action still runs, and a
                                // SecurityException there is reported as ERROR_CODE_NO_PERMISSION.
                                // An empty result array, as when the request is cancelled, takes
                                // the error branch.
                                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    if ("insertCalendarEvent".equals(handlerName)) {
                                        insertCalendarEvent(context,calenderEvent,jsResponse);
                                    } else if ("deleteCalendarEvent".equals(handlerName)) {
                                        deleteCalendarEvent(context,calenderEvent,jsResponse);
                                    }

                                }else{
                                    jsResponse.error(ERROR_CODE_NO_PERMISSION,"未获取到日历权限",null);
                                }
                                // The listener removes itself once it has handled its own request
                                // code, so it acts at most once.
                                contextParam.hyView.removePageStatus(this);
                            }
                        }
                    });
                    // Returns without answering; the listener sends the response later.
                    return;
                }

            }
            // Any other handler name does nothing and sends no response.
            if ("insertCalendarEvent".equals(handlerName)) {
                insertCalendarEvent(context, calenderEvent, jsResponse);
            } else if ("deleteCalendarEvent".equals(handlerName)) {
                deleteCalendarEvent(context, calenderEvent, jsResponse);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("calendartest", "有异常，" + e.getMessage());
            jsResponse.error(ERROR_CODE_NATIVE_EXCEPTION, "调用遇到异常:" + e.getMessage(), null);
        }
    }

    /***
     *@param context
     *@param  event
     *@param  jsResponse
     *插入日程
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void insertCalendarEvent(final Context context, @NonNull final CalenderEvent event, JSResponse jsResponse){
        ContentResolver cr = context.getContentResolver();
        String calId = "";
        try {
            Cursor userCursor = cr.query(Calendars.CONTENT_URI,new String[]{Calendars._ID},null,null,null);
            if (userCursor != null && userCursor.getCount() > 0) {
                userCursor.moveToFirst();
                calId = userCursor.getString(0);
                LogUtil.d("calendartest", "calId = " + calId);
            }
            if (userCursor != null) {
                userCursor.close();
            }
            // With no calendar rows, or an empty first id, the event goes to calendar "1".
            if (TextUtils.isEmpty(calId)) {
                calId = "1";
            }
            // A row with the same title, location, description, start and end counts as the same
            // event. This check does not filter by calendar or by the DELETED flag.
            String selection = "((" + CalendarContract.Events.TITLE + " = ?) AND ("
                    + CalendarContract.Events.EVENT_LOCATION + " = ?) AND ("
                    + CalendarContract.Events.DESCRIPTION + " = ?) AND ("
                    + CalendarContract.Events.DTSTART + " = ?) AND ("
                    + CalendarContract.Events.DTEND + " = ?))";
            // Times are compared in their decimal string form, so a dtstart of 3600000 is bound as
            // "3600000".
            String[] selectionArgs = new String[]{event.title, event.eventLocation, event.note, String.valueOf(event.dtstart), String.valueOf(event.dtend)};
            Cursor eventCusor = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, selection, selectionArgs, null);

            long eventId = 0;
            // Inserts when there is no cursor, no match, or when the last matching row is marked
            // deleted. For example, two matches whose last row has DELETED = 1 still lead to an
            // insert.
            if(eventCusor == null || (eventCusor.getCount() == 0 || (eventCusor.moveToLast() && eventCusor.getInt(PROJECTION_DELETED_INDEX) == 1))){
                //事件记录不存在,插入事件
                if (eventCusor != null) {
                    // Closed before the insert, whose failure returns or throws past the close below.
                    eventCusor.close();
                }
                ContentValues eventValues = new ContentValues();
                eventValues.put(CalendarContract.Events.TITLE, event.title);
                eventValues.put(CalendarContract.Events.DESCRIPTION, event.note);
                eventValues.put(CalendarContract.Events.CALENDAR_ID, calId);
                eventValues.put(CalendarContract.Events.DTSTART, event.dtstart);
                eventValues.put(CalendarContract.Events.DTEND, event.dtend);
                // The time zone stored is always Asia/Hong_Kong, whatever the device zone is.
                eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Hong_Kong");
                eventValues.put(CalendarContract.Events.EVENT_LOCATION,event.eventLocation);
                eventValues.put(CalendarContract.Events.ALL_DAY,event.allDay);

                // A null uri or a non-numeric last segment throws while parsing the id, which ends
                // in the generic catch.
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, eventValues);
                // 新事件的id为返回uri的最后一段
                eventId = Long.parseLong(uri.getLastPathSegment());
                // An id of 0 is treated as a failed insert and is reported before any reminder is
                // added.
                if(eventId == 0L){
                    jsResponse.error(ERROR_CODE_EVENTID_INVALID,"系统返回结果不正常，请确认是否开启日历读写权限",null);
                    return;
                }
                ContentValues values = new ContentValues();
                // Adds one alert reminder event.time minutes before the start; the result of this
                // insert is not checked.
                values.put(CalendarContract.Reminders.MINUTES, event.time);
                values.put(CalendarContract.Reminders.EVENT_ID, eventId);
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
                LogUtil.d("calendartest", "插入成功！");
            }else{
                LogUtil.d("calendartest", "记录已存在");
            }
            if(eventCusor != null){
                eventCusor.close();
            }
            // Success is reported both after an insert and when a matching event already exists.
            jsResponse.success(null);

        }catch (SecurityException exception){
            exception.printStackTrace();
            LogUtil.d("calendartest","权限异常："+exception.getMessage());
            jsResponse.error(ERROR_CODE_NO_PERMISSION,"未获取到系统权限："+exception.getMessage(),null);
        }
        catch (Exception e) {
            e.printStackTrace();
            jsResponse.error(ERROR_CODE_NATIVE_EXCEPTION, "调用遇到异常:" + e.getMessage(), null);
        }
    }

    /**
     *@param context
     *@param event
     *@param jsResponse
     *  删除日程
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void deleteCalendarEvent(final Context context, @NonNull final CalenderEvent event, JSResponse jsResponse){

        // Finds matching events that are not marked deleted in the chosen calendar and deletes the
        // first one by id; with several matches, the others stay.
        ContentResolver cr = context.getContentResolver();
        String calId = "";
        try{
            Cursor userCursor = cr.query(Calendars.CONTENT_URI, new String[]{Calendars._ID}, null, null, null);
            if (userCursor != null && userCursor.getCount() > 0) {
                userCursor.moveToFirst();
                calId = userCursor.getString(0);
                LogUtil.d("calendartest", "calId = " + calId);
            }
            if (userCursor != null) {
                userCursor.close();
            }
            if (TextUtils.isEmpty(calId)) {
                calId = "1";
            }
            // DELETED < 1 keeps rows already marked deleted from being picked again.
            String selection = "((" + CalendarContract.Events.CALENDAR_ID + " = ?) AND (" + CalendarContract.Events.DELETED + " < 1) AND ("
                    + CalendarContract.Events.TITLE + " = ?) AND ("
                    + CalendarContract.Events.DESCRIPTION + " = ?) AND ("
                    + CalendarContract.Events.EVENT_LOCATION + " = ?) AND ("
                    + CalendarContract.Events.DTSTART + " = ?) AND ("
                    + CalendarContract.Events.DTEND + " = ?))";
            // The order must follow the placeholders above: calendar id, title, description,
            // location, start, end. This differs from insert's order.
            String[] selectionArgs = new String[]{calId,event.title, event.note, event.eventLocation,String.valueOf(event.dtstart), String.valueOf(event.dtend)};
            Cursor eventCusor = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, selection, selectionArgs, null);

            long eventID = 0;

            if(eventCusor != null && eventCusor.getCount() > 0){
                eventCusor.moveToFirst();
                eventID = eventCusor.getLong(PROJECTION_ID_INDEX);

                Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
                // The deleted-row count is not checked before success is reported.
                cr.delete(deleteUri, null, null);
                LogUtil.d("calendartest","删除成功");
            }else{
                LogUtil.d("calendartest","记录不存在");
            }
            if(eventCusor != null){
                eventCusor.close();
            }
            // Success is reported even when no event matched.
            jsResponse.success(null);
        } catch(SecurityException e){
            // Unlike insert, these exceptions are neither printed nor logged.
            jsResponse.error(ERROR_CODE_NO_PERMISSION,"未获取到系统权限："+ e.getMessage(),null);
        } catch (Exception e) {
            jsResponse.error(ERROR_CODE_NATIVE_EXCEPTION, "调用遇到异常:" + e.getMessage(), null);
        }

    }

}
