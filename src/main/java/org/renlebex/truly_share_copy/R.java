package org.renlebex.truly_share_copy;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int truly_share_copy_card = 2131165328;

    public static int truly_share_copy_icon = 2131165329;
  }

  public static final class id {
    private id() {}

    public static int truly_share_copy_root = 2131230966;

    public static int truly_share_copy_text = 2131230967;
  }

  public static final class layout {
    private layout() {}

    public static int truly_share_copy_done = 2131427398;
  }

  public static final class style {
    private style() {}

    public static int TrulyShareCopyTheme = 2131689786;
  }

  public static final class xml {
    private xml() {}

    public static int truly_share_copy_paths = 2131820549;
  }
}
