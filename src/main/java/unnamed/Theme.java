package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 全局主题/样式配置类。
 * 集中管理字体、颜色、尺寸等全局样式常量及布局计算。
 */
public final class Theme {

    /** 语言代码 */
    public static String language = "en";

    /** 默认应用名称 */
    public static String appName = "newscloud";

    /** Format version written first in the stored settings */
    public static int settingsVersion = 4;

    /** 强调色（RGB 十六进制，默认 0xB0E2FF） */
    public static int accentColor = 0xB0E2FF;

    /** 默认尺寸粗体字体 */
    public static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /** 默认尺寸带下划线的粗体字体 */
    public static Font mediumBoldUnderlineFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);

    /** 按字体大小设置生成的粗体字体 */
    public static Font boldFont;

    /** 带下划线的粗体字体 */
    public static Font boldUnderlineFont;

    /** 普通正文字体 */
    public static Font plainFont;

    /** 小号普通字体 */
    public static Font smallPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** mediumBoldFont 的高度（像素） */
    public static int mediumBoldFontHeight;

    /** boldFont 的高度（像素） */
    public static int boldFontHeight;

    /** plainFont 的高度（像素） */
    public static int plainFontHeight;

    /** smallPlainFont 的高度（像素） */
    public static int smallPlainFontHeight = smallPlainFont.getHeight();

    /** 'W' 字符的宽度，用于估算文本布局 */
    public static int charWidth;

    /** 屏幕宽度 */
    public static int screenWidth;

    /** 屏幕高度 */
    public static int screenHeight;

    /** 内容区域宽度（screenWidth 减去左右边距） */
    public static int contentWidth;

    /** 内容区域高度（screenHeight 减去底部偏移） */
    public static int contentHeight;

    /** (smallPlainFontHeight / 4) * 4 的结果 */
    public static int roundedFontHeight;

    /** 左右边距（像素） */
    public static int margin;

    /** 默认行高（像素） */
    public static int lineHeight;

    /** 底部偏移（像素），为底部标签栏预留空间 */
    public static int bottomOffset;

    /** charWidth / 4 的结果 */
    public static int quarterCharWidth;

    /** 2 * quarterCharWidth + 2 * roundedFontHeight 的结果 */
    public static int spacing;

    /** 浏览器 User-Agent 字符串 */
    public static String userAgent;

    /** Record size limit for captures, from the server's feature record; -1 until one comes */
    public static int recordSizeLimit = -1;

    /** Set when the server's feature record offers the camera */
    public static boolean cameraEnabled = false;

   /**
    * 设置屏幕尺寸并计算布局常量，同时构建 User-Agent。
    */
   public static void setScreenSize(int width, int height, boolean hasBottomTabs) {
      // bottomOffset uses mediumBoldFontHeight, which applyFontSettings sets. If that has not run
      // yet, the offset is 0.
      Theme.screenWidth = width;
      Theme.screenHeight = height;

      if (hasBottomTabs) {
         bottomOffset = 2 * mediumBoldFontHeight;
      } else {
         bottomOffset = 0;
      }

      margin = 2;
      // Subtracts the margin on both sides. For a width of 240, this gives 236.
      contentWidth = screenWidth - (margin << 1);
      contentHeight = screenHeight - bottomOffset;
      // 构建基于 J2ME 平台和屏幕参数的浏览器风格 User-Agent
      String platform = System.getProperty("microedition.platform");
      // userAgent is left unchanged, and may still be null, when the platform property is missing
      // or empty.
      if (platform != null && System.getProperty("microedition.platform").length() > 0) {
         // 过长的平台标识只保留第一个 '/' 之前的部分
         if (platform.length() > 20 && platform.indexOf('/') > 10) {
            platform = platform.substring(0, platform.indexOf('/'));
         }
         userAgent = platform
              + ' ' + "Profile/" + System.getProperty("microedition.profiles")
              + ' ' + "Configuration/" + System.getProperty("microedition.configuration")
              + ' ' + "mobile smartphone wap; BrowserInfo Screen=" + width + "x" + height
              + "; Product=Pinebrook/" + "NewsCloud" + ' ' + "2.0" + "; ";
      }
   }

   public static String getUserAgent() {
      return userAgent;
   }

   /** 由 applyFontSettings() 设置的字体大小索引。0=小, 1=中, 其他=大 */
   private static int fontSizeIndex;

   /**
    * boldFont, boldUnderlineFont and plainFont stay null until this runs.
    */
   public static void applyFontSettings(UserData feed) {

      // 映射字体大小索引到 J2ME 字体尺寸常量：0=小，1=中，其他=大。
      int fontSizeType;
      fontSizeIndex = feed.fontSize;
      if (fontSizeIndex == 0) {
          fontSizeType = Font.SIZE_SMALL;
      } else if (fontSizeIndex == 1) {
          fontSizeType = Font.SIZE_MEDIUM;
      } else {
          fontSizeType = Font.SIZE_LARGE;
      }
      boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSizeType);
      boldUnderlineFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, fontSizeType);
      plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSizeType);

      mediumBoldFontHeight = mediumBoldFont.getHeight();
      mediumBoldFont.stringWidth("W");
      boldFontHeight = boldFont.getHeight();
      boldFont.stringWidth("W");
      plainFontHeight = plainFont.getHeight();
      charWidth = plainFont.stringWidth("W");

      lineHeight = smallPlainFontHeight + 1;
      quarterCharWidth = charWidth / 4;
      // These two lines round the height down to a multiple of 4. For example, 15 becomes 12.
      roundedFontHeight = smallPlainFontHeight / 4;
      roundedFontHeight <<= 2;
      // Gives 2*quarterCharWidth + 2*roundedFontHeight. For example, charWidth 10 and height 15
      // give 4 + 24 = 28.
      spacing = 2 * quarterCharWidth + roundedFontHeight;
      spacing += roundedFontHeight;
   }
}
