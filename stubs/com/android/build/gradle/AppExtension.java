// Stand-in for the Android Gradle Plugin's AppExtension: the Android build cannot run here, and
// the plugin reads nothing from it.
package com.android.build.gradle;

public class AppExtension {
}
