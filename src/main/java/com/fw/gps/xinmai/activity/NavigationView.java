package com.fw.gps.xinmai.activity;

/**
 * Navigation's search result page: Web with the extras "url" and "search".
 */
public class NavigationView extends Web {}
