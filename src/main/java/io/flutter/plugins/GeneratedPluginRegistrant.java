package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The file Flutter's tool generates for an app from the plugins that support Android, written by
 * hand here: adds each plugin to the engine.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new org.renlebex.truly_camera.TrulyCameraPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin truly_camera, org.renlebex.truly_camera.TrulyCameraPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.melrozo.truly_dnd_override.TrulyDndOverridePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin truly_dnd_override, com.melrozo.truly_dnd_override.TrulyDndOverridePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new org.renlebex.truly_folder_media.TrulyFolderMediaPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin truly_folder_media, org.renlebex.truly_folder_media.TrulyFolderMediaPlugin", e);
    }
  }
}
