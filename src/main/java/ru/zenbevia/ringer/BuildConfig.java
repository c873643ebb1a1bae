package ru.zenbevia.ringer;

/**
 * Автоматически генерируемый класс конфигурации сборки.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.zenbevia.ringer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.7";
  // Базовый URL сервера.
  public static final String SERVER = "https://ringer.example";
}
