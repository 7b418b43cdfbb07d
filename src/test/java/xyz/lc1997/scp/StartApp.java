package xyz.lc1997.scp;

import org.junit.Test;

/**
 * The start command (README): the app started in its host against the wiki site stand-in,
 * printing what the screen shows once the splash is gone. Not part of the ordinary test run.
 */
public class StartApp extends AppTest {
    @Test
    public void start() {
        launch();
        // The home page text only appears once the splash has given way, so printing earlier would
        // show only the splash.
        waitFor(() -> texts(activity.findViewById(R.id.container)).contains("最新翻译"));
        System.out.println("==== 主页加载完成 ====");
        System.out.println(texts(activity.findViewById(R.id.container)));
        System.out.println("==== 消息 ====");
        System.out.println(String.join("\n", messages));
    }
}
