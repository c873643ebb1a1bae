package ru.zenbevia.ringer;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Перехват необработанных падений и отправка отчёта на сервер.
 * <p>
 * При падении отчёт (версия, устройство, поток и стек) пишется в файл
 * {@code files/crash-report.txt} и отправляется в фоновом потоке, которого
 * обработчик ждёт не дольше 3 секунд. Если отправить не удалось, файл
 * подхватывается при следующем запуске. Файл удаляется только после ответа 2xx.
 */
public final class CrashReport {
  private CrashReport() {}

  /**
   * Ставит обработчик и отправляет отчёт, оставленный прошлым падением.
   *
   * @param app приложение
   * @param app_id идентификатор приложения в отчёте
   */
  public static void init(Application app, String app_id) {
    final File file = new File(app.getFilesDir(), "crash-report.txt");
    final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();

    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
      try {
        StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        String ver = "?";
        try {
          ver = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
        }
        String body = app_id + " " + ver + "\n"
            + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
            + " (SDK " + Build.VERSION.SDK_INT + ")\n"
            + "поток: " + thread.getName() + "\n\n"
            + sw;
        // Not appending, so a new crash overwrites an unsent older report.
        try (OutputStream out = new FileOutputStream(file)) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Здесь процессу и умрём; даём фоновому потоку успеть отправить.
        Thread send = new Thread(() -> send(file, app_id));
        send.start();
        // Wait at most 3 s for the upload, then pass the error on. If the upload is still running,
        // the file stays for the next launch.
        send.join(3000);
      } catch (Throwable ignored) {
        // восстановление после падения не должно само упасть
      }
      // Chaining keeps the previous handler's behaviour.
      if (prev != null) prev.uncaughtException(thread, error);
    });

    if (file.exists()) {
      // Runs off the caller's thread so init never waits on the network.
      new Thread(() -> send(file, app_id)).start();
    }
  }

  // The crash server's address; the ringer.crash property points it elsewhere (a local stand-in).
  private static final String URL_BASE =
      System.getProperty("ringer.crash", "https://crash.example") + "/crash?app=";

  /** Шлёт файл на сервер отчётов; при 2xx удаляет его. Ошибки молча. */
  private static synchronized void send(File file, String app_id) {
    if (!file.exists()) return;
    try {
      byte[] body;
      // Only the first 60 000 bytes are sent. The min keeps the int cast in range.
      int len = (int) Math.min(file.length(), 60_000);
      body = new byte[len];
      try (FileInputStream in = new FileInputStream(file)) {
        int read = 0;
        while (read < len) {
          int n = in.read(body, read, len - read);
          if (n <= 0) break;
          read += n;
        }
      }
      HttpURLConnection conn = (HttpURLConnection) new URL(URL_BASE + app_id).openConnection();
      conn.setConnectTimeout(10_000);
      conn.setReadTimeout(10_000);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body);
      }
      // Any 2xx counts, e.g. 204 / 100 == 2.
      if (conn.getResponseCode() / 100 == 2) {
        file.delete();
      }
    } catch (Throwable ignored) {
      // не ушло — подхватит следующий запуск
    }
  }
}
