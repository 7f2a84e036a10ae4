import telredor.GameMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends GameMIDlet {
    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
    /**
     * Captured when the field is initialised, before startApp runs; may be null if nothing is
     * displayed yet.
     */
    Displayable originCanvas = (Display.getDisplay(this)).getCurrent();//取得原始canvas
    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }
    public void pauseApp() {
        super.pauseApp();
    }
    public void startApp() {
        //要取得当前的canvas引用
        Displayable temp = (Display.getDisplay(this)).getCurrent();
        // If the recorded screen is the advert itself, the game starts directly.
        if(originCanvas == advSlip){//原始画布就是广告画布时直接运行原始程序
            super.startApp();
            return;
        }
        //原始画布尚未设置时记录当前画布
        if(temp != null && originCanvas == null){
            originCanvas = temp;
        }
        if(advSlip.isStartScreen()){
            Display.getDisplay(this).setCurrent(advSlip);//显示广告画布
            return;
        }
        else {
            super.startApp();
            return;
        }
    }
        public void startOriginApp(){
            if(originCanvas == null){
                super.startApp();
                originCanvas = (Display.getDisplay(this)).getCurrent();
                // super.startApp can leave the advert current while its change of screen waits for
                // this (event) thread; that change shows the game's screen, so nothing is restored.
                if(originCanvas == advSlip){//当前画布仍是广告画布
                    originCanvas = null;
                    return;
                }
            }
            //切回原始画布 (setting the current screen again would hide it on this host)
            if (Display.getDisplay(this).getCurrent() != originCanvas) Display.getDisplay(this).setCurrent(originCanvas);
            if (!originCanvas.isShown()) {
                super.startApp();
            }
    }
    public void destroyOriginApp(){
        destroyApp(true);
    }
}
