package com.esri.core.portal;

import java.util.List;

/**
 * The items and the folders at one level of a user's content.
 */
public class PortalUserContent {

  private final List<PortalItem> items;
  private final List<PortalFolder> folders;

  public PortalUserContent(List<PortalItem> items, List<PortalFolder> folders) {
    this.items = items;
    this.folders = folders;
  }

  public List<PortalItem> getItems() {
    return items;
  }

  public List<PortalFolder> getFolders() {
    return folders;
  }
}
