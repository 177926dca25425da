/*
 * Stand-in for the crash-reporting SDK's application class, which no registry serves.
 * It is a plain Application, so that TApplication can start; it reports nothing.
 */
package com.diandian.ddbugly;

import android.app.Application;

public class DDBuglyApplication extends Application {
}
