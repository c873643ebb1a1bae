package ru.zenbevia.ringer;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_fg;

    public static int ic_mic;

    public static int ic_sms;

    public static int ic_stat;
    static {
      ic_launcher_fg = 0x7f020000;
      ic_mic = 0x7f020001;
      ic_sms = 0x7f020002;
      ic_stat = 0x7f020003;
    }
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher;
    static {
      ic_launcher = 0x7f030000;
    }
  }

  public static final class xml {
    private xml() {}

    public static int shortcuts;
    static {
      shortcuts = 0x7f060000;
    }
  }

  public static final class color {
    private color() {}

    public static int launcher_bg;
    static {
      launcher_bg = 0x7f010000;
    }
  }

  public static final class string {
    private string() {}

    public static int app_name;

    public static int say;
    static {
      app_name = 0x7f040000;
      say = 0x7f040001;
    }
  }

  public static final class style {
    private style() {}

    public static int RingerCall;

    public static int RingerSheet;

    public static int RingerTheme;
    static {
      RingerCall = 0x7f050000;
      RingerSheet = 0x7f050001;
      RingerTheme = 0x7f050002;
    }
  }
}
