/*
 * Carries one recorded video through the app: file paths for the video and its thumbnail,
 * recording facts such as duration, size and camera, the publish state, a privacy byte, and two
 * server URLs. It implements Parcelable so an instance can travel in an Intent extra, which is how
 * PublishActivity receives it. The Parcel constructor and writeToParcel must handle the fields in
 * the same order and with the same types. delete removes the two files from disk but leaves every
 * field set, so the object still reports paths that no longer exist.
 */
package com.privetix.happycam.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.privetix.happycam.infrastructure.utils.FileUtil;

import java.io.File;

/**
 * 作品。state: 1 已录制，6 上传中，5 上传失败，2 已发布
 */
public class Work implements Parcelable {
    private String thumbPath;
    private String videoPath;
    private int duration;
    private int width;
    private int height;
    /**
     * Held as an int flag rather than a boolean, and sent to the server unchanged as the
     * frontCamera upload parameter.
     */
    private int frontCamera;
    private int state;
    private int orientationOnXML;
    private String title;
    /**
     * Stored and parcelled as a single byte; PublishActivity posts it as the "private" parameter.
     */
    private byte isPrivate;
    /**
     * Absolute address the video is posted to; PublishActivity passes it to
     * NetClient.postAbsoluteUrl, so BASE_URL is not prepended.
     */
    private String uploadUrl;
    private String shareUrl;

    public Work() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering, adding or retyping
     * a field in one method without the other shifts every later read.
     */
    protected Work(Parcel in) {
        thumbPath = in.readString();
        videoPath = in.readString();
        duration = in.readInt();
        width = in.readInt();
        height = in.readInt();
        frontCamera = in.readInt();
        state = in.readInt();
        orientationOnXML = in.readInt();
        title = in.readString();
        isPrivate = in.readByte();
        uploadUrl = in.readString();
        shareUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumbPath);
        dest.writeString(videoPath);
        dest.writeInt(duration);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(frontCamera);
        dest.writeInt(state);
        dest.writeInt(orientationOnXML);
        dest.writeString(title);
        dest.writeByte(isPrivate);
        dest.writeString(uploadUrl);
        dest.writeString(shareUrl);
    }

    /**
     * Zero because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Work> CREATOR = new Creator<Work>() {
        @Override
        public Work createFromParcel(Parcel in) {
            return new Work(in);
        }

        @Override
        public Work[] newArray(int size) {
            return new Work[size];
        }
    };

    /**
     * 删除视频与缩略图文件
     */
    public void delete() {
        // Each path is checked for null first, and FileUtil.deleteFile skips files that are
        // already gone, so a second call deletes nothing and does not throw.
        if (videoPath != null)
            FileUtil.deleteFile(new File(videoPath));
        if (thumbPath != null)
            FileUtil.deleteFile(new File(thumbPath));
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFrontCamera() {
        return frontCamera;
    }

    public void setFrontCamera(int frontCamera) {
        this.frontCamera = frontCamera;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getOrientationOnXML() {
        return orientationOnXML;
    }

    public void setOrientationOnXML(int orientationOnXML) {
        this.orientationOnXML = orientationOnXML;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public byte getPrivate() {
        return isPrivate;
    }

    public void setPrivate(byte isPrivate) {
        this.isPrivate = isPrivate;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }
}
