/*
 * Holds the data for one download job, which DownloadService shares with the caller that added it.
 */
package com.privetix.happycam.presentation.services;

public class DownLoadQueue{
    public String name;
    public int id;
    public String url;
    public String outPath;
    public int progress = 0; //值于0-100之间
    public String apkPackage;
    public boolean isCancel =false;
}
