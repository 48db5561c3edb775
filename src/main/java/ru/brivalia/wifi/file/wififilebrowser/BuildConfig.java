package ru.brivalia.wifi.file.wififilebrowser;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
