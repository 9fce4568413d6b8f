/*
 * Hooks the application into the platform desktop: it sets the taskbar icon, sends About requests
 * to the listener on the event dispatch thread, and turns system quit requests into calls to
 * requestQuit. The returned ISystem lets the application answer a quit left IN_PROGRESS later, by
 * performing or cancelling the stored QuitResponse. A setup failure is printed, and a NoOpSystem
 * is returned. The same happens when the desktop or the quit handler is unsupported.
 */
package se.zenmelia.phantom.client;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;

public class Plaf9 {
        /**
         * The quit request still awaiting an answer; read and cleared under the lock object
         * created in init.
         */
        private static QuitResponse pendingQuit;

        public static ISystem init(Image iconImage, IAppListener appListener) {
            Object lock = new Object();
            ISystem iSys = null;
            try {
                if (Taskbar.isTaskbarSupported())
                    Taskbar.getTaskbar().setIconImage(iconImage);
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    try {
                        desktop.setAboutHandler((AboutEvent e) -> {
                            if (EventQueue.isDispatchThread()) {
                                appListener.displayAboutBox();
                            } else {
                                EventQueue.invokeLater(() -> appListener.displayAboutBox());
                            }
                        });
                    } catch (UnsupportedOperationException x) {
                    }
                    try {
                        desktop.setQuitHandler((QuitEvent e, QuitResponse response) -> {
                            synchronized (lock) {
                                // A repeated event carrying the same response is ignored, so
                                // requestQuit is not asked twice.
                                if (pendingQuit == response)
                                    return;
                                pendingQuit = response;
                            }
                            Runnable handler = () -> {
                                switch (appListener.requestQuit()) {
                                    case OK :
                                        response.performQuit();
                                        break;
                                    case CANCEL :
                                        response.cancelQuit();
                                        break;
                                    // IN_PROGRESS leaves pendingQuit set, so the application can
                                    // answer later through exiting or cancelQuit.
                                    case IN_PROGRESS :
                                        break;
                                }
                            };
                            if (EventQueue.isDispatchThread()) {
                                handler.run();
                            } else {
                                EventQueue.invokeLater(handler);
                            }
                        });
                        iSys = new ISystem() {
                            @Override
                            public void exiting() {
                                // The response is taken and cleared under the lock, so exiting and
                                // cancelQuit cannot both answer the same response.
                                QuitResponse response;
                                synchronized (lock) {
                                    response = pendingQuit;
                                    pendingQuit = null;
                                }
                                if (response != null)
                                    response.performQuit();
                            }

                            @Override
                            public void cancelQuit() {
                                QuitResponse response;
                                synchronized (lock) {
                                    response = pendingQuit;
                                    pendingQuit = null;
                                }
                                if (response != null)
                                    response.cancelQuit();
                            }
                        };
                    } catch (UnsupportedOperationException x) {
                    }
                }
            } catch (Throwable t) {
                System.err.println("Failed Plaf9.init:");
                t.printStackTrace(System.err);
            }
            return iSys != null ? iSys : new NoOpSystem();
        }
    }
