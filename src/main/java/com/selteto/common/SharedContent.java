/*
 * Describes one piece of content to share and is assembled through Builder. Each share method on
 * the builder records its payload and overwrites the share type, so the last such call decides the
 * type while earlier payloads stay readable. The built object keeps the builder itself and reads
 * its fields, so changes made to the builder after build remain visible.
 */
package com.selteto.common;

import java.util.ArrayList;

public class SharedContent {

  public static final int SHARED_APP = 1;
  public static final int SHARED_LINK = 2;
  public static final int SHARED_PICTURE_PATH = 3;
  public static final int SHARED_PICTURE_URL = 4;
  public static final int SHARED_VIDEO = 5;
  private final Builder builder;

  public SharedContent(Builder builder) {
    this.builder = builder;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder{
    /**
     * Stays 0, which matches no SHARED_ constant, when no share method is called.
     */
    private int mSharedType;
    private String text;
    private LinkContent linkContent;
    private ArrayList<PictureUrlContent> pictureUrlList;
    private ArrayList<PictureLocalContent> pictureLocalList;
    private VideoContent videoContent;

    public Builder setText(String text){
      this.text = text;
      return this;
    }

    public Builder sharedApp(){
      this.mSharedType = SHARED_APP;
      return this;
    }

    public Builder shareLink(LinkContent linkContent){
      this.mSharedType = SHARED_LINK;
      this.linkContent = linkContent;
      return this;
    }

    /**
     * A null picture is ignored and leaves the type unchanged. Otherwise, for example, shareLink
     * followed by addPictureUrl gives SHARED_PICTURE_URL with the link still stored.
     */
    public Builder addPictureUrl(PictureUrlContent picture){
      if (picture == null) return this;
      this.mSharedType = SHARED_PICTURE_URL;
      // Lists are created on the first add, so getPictureUrlList and getPictureLocalList return
      // null when nothing was added.
      if (pictureUrlList == null){
        pictureUrlList = new ArrayList<>();
      }
      pictureUrlList.add(picture);
      return this;
    }

    public Builder addPictureLocal(PictureLocalContent picture){
      if (picture == null) return this;
      this.mSharedType = SHARED_PICTURE_PATH;
      if (pictureLocalList == null){
        pictureLocalList = new ArrayList<>();
      }
      pictureLocalList.add(picture);
      return this;
    }

    /**
     * Unlike the picture methods, this accepts a null video and still sets the type to
     * SHARED_VIDEO.
     */
    public Builder addVideo(VideoContent video){
      this.mSharedType = SHARED_VIDEO;
      this.videoContent = video;
      return this;
    }
    public SharedContent build(){
      return new SharedContent(this);
    }
  }

  public int getSharedType() {
    return builder.mSharedType;
  }

  public String getText() {
    return builder.text;
  }

  public LinkContent getLinkContent(){
    return builder.linkContent;
  }

  public VideoContent getVideoContent() {
    return builder.videoContent;
  }

  /**
   * Returns the builder's own list, so any change made to it is seen by later readers.
   */
  public ArrayList<PictureUrlContent> getPictureUrlList() {
    return builder.pictureUrlList;
  }

  public ArrayList<PictureLocalContent> getPictureLocalList() {
    return builder.pictureLocalList;
  }

  public static class VideoContent{
    private String videoPath;
    private String description;
    public void setDescription(String description) {
      this.description = description;
    }

    public void setVideoPath(String videoPath) {
      this.videoPath = videoPath;
    }

    public String getDescription() {
      return description;
    }

    public String getVideoPath() {
      return videoPath;
    }
  }

  public static class PictureUrlContent{
    private String url;

    public void setUrl(String url) {
      this.url = url;
    }

    public String getUrl() {
      return url;
    }
  }

  public static class PictureLocalContent{
    private String path;

    public void setPath(String path) {
      this.path = path;
    }

    public String getPath() {
      return path;
    }
  }

  public static class LinkContent{
    private String url;

    public void setUrl(String url) {
      this.url = url;
    }

    public String getUrl() {
      return url;
    }
  }
}
