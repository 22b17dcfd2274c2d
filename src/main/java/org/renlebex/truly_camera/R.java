package org.renlebex.truly_camera;

public final class R {

  private R() {}
}
