package org.renlebex.truly_contacts_write;

public final class R {
  private R() {}
}
