import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static boolean seeMoreGames;
    private BattleScene scene;

    protected void startApp() {
        if (null == scene) {
            // "More games" is offered only when the descriptor names where to find them.
            seeMoreGames = null != getAppProperty("GameUrl-en");
            scene = new BattleScene(this);
            // Being shown starts the scene's frame loop (BaseScreen.showNotify).
            Display.getDisplay(this).setCurrent(scene);
        } else {
            // The loop itself runs resumeGame and pauseGame on these requests.
            scene.showNotify();
        }
    }

    protected void pauseApp() {
        scene.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        BaseScreen.exitRequested = true;
    }
}
