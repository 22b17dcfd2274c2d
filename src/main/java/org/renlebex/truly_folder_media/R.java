package org.renlebex.truly_folder_media;

public final class R {
  private R() {}
}
