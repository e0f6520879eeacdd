package com.dravovio.eva.client;

import android.app.Application;

/**
 * The host application class.
 */
public class EvaApplication extends Application {}
