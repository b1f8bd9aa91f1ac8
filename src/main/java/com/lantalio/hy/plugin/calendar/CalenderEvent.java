/*
 * Fields left out of the JS data keep Java defaults: null strings and zero numbers.
 */
package com.lantalio.hy.plugin.calendar;

/**
 * 日程参数，由JS传入的data经fastjson绑定
 */
public class CalenderEvent {
    public String title;
    public String eventLocation;
    public String note;
    // 开始、结束时间，毫秒
    public long dtstart;
    public long dtend;
    public int allDay;
    // 提前提醒的分钟数
    public int time;
}
