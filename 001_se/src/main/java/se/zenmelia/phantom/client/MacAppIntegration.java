/*
 * Connects the program to the macOS application menu and dock through com.apple.eawt.Application.
 * It returns an ISystem through which the rest of the program settles a pending quit, or null when
 * the integration cannot be set up. It first tries the handler API: it sets the dock icon and
 * routes About and quit requests to the IAppListener on the event dispatch thread. The pending
 * QuitResponse is held in a one-element array that the quit handler and the returned ISystem share
 * under its lock. If that setup throws, it falls back to the older ApplicationListener API, whose
 * ISystem only re-enables sudden termination.
 */
package se.zenmelia.phantom.client;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;
import com.apple.eawt.QuitResponse;

import java.awt.EventQueue;
import java.awt.Image;

class MacAppIntegration {

    /**
     * Callers must handle a null result, which comes back when getting the Application or
     * installing both variants throws.
     */
    static ISystem install(Image icon, IAppListener listener) {
        ISystem system = null;

        try {
            final Application app = Application.getApplication();

            try {
            	// A dock icon failure is caught on its own so it does not push the rest of the
            	// setup into the fallback.
            	try {
	            	if (icon != null) {
	            		app.setDockIconImage(icon);
	            	}
            	} catch (Throwable t) {
            		// Ignore errors.
            	}
            	
                app.setAboutHandler((aboutEvent) -> {
                    // Listener calls always run on the dispatch thread: directly if already there,
                    // otherwise queued.
                    if (EventQueue.isDispatchThread()) {
                        listener.displayAboutBox();
                    } else {
                        EventQueue.invokeLater(() -> listener.displayAboutBox());
                    }
                });

                app.setPreferencesHandler(null);

                // A one-element array serves both as the mutable slot shared by the quit handler
                // and the ISystem methods and as their lock.
                final QuitResponse[] responses = new QuitResponse[1];

                app.setQuitHandler((quitEvent, quitResponse) -> {
                    synchronized (responses) {
                        // A repeated delivery of the same response object is ignored while it is
                        // pending; a different response replaces the stored one.
                        if (quitResponse == responses[0]) {
                            // This response is already being handled.
                            return;
                        }

                        responses[0] = quitResponse;
                    }

                    Runnable r = () -> {
                        // OK quits at once and CANCEL cancels at once. Any other result leaves the
                        // response stored for a later exiting or cancelQuit call to complete.
                        switch (listener.requestQuit()) {
                        case OK:
                            app.enableSuddenTermination();
                            quitResponse.performQuit();
                            break;
                        case CANCEL:
                            quitResponse.cancelQuit();
                            break;
                        }
                    };

                    // Sudden termination is switched off before the decision so the process is not
                    // ended while the quit is still pending.
                    app.disableSuddenTermination();
                    if (EventQueue.isDispatchThread()) {
                        r.run();
                    } else {
                        EventQueue.invokeLater(r);
                    }
                });

                system = new ISystem () {

                    @Override
                    public void exiting() {
                        QuitResponse response;

                        // The response is taken and cleared under the lock, so it is completed at
                        // most once even if exiting and cancelQuit overlap. With nothing stored,
                        // nothing happens.
                        synchronized (responses) {
                            response = responses[0];
                            responses[0] = null;
                        }

                        if (response != null) {
                            app.enableSuddenTermination();
                            response.performQuit();
                        }
                    }

                    @Override
                    public void cancelQuit() {
                        app.enableSuddenTermination();

                        QuitResponse response;

                        synchronized (responses) {
                            response = responses[0];
                            responses[0] = null;
                        }

                        if (response != null) {
                            app.enableSuddenTermination();
                            response.cancelQuit();
                        }
                    }
                };
            } catch (Throwable t) {
                // Reached when the handler-based setup above throws.
                app.addApplicationListener(new ApplicationListener() {

					@Override
					public void handleAbout(ApplicationEvent event) {
                		// Handled.
                		event.setHandled(true);
                	}

					@Override
					public void handleOpenApplication(ApplicationEvent event) {
						// Not applicable here.
					}

					@Override
					public void handleOpenFile(ApplicationEvent event) {
                		// Not applicable here.
					}

					@Override
					public void handlePreferences(ApplicationEvent event) {
						// Not done here.
					}

					@Override
					public void handlePrintFile(ApplicationEvent event) {
						// Not done here.
					}

					@Override
					public void handleQuit(ApplicationEvent event) {
                		event.setHandled(true);
                        // The quit decision goes through requestQuit as in the handler path, but
                        // only OK has an effect here: it re-enables sudden termination. There is
                        // no response object to complete.
                        Runnable r = () -> {
                            switch (listener.requestQuit()) {
                            case OK:
                                app.enableSuddenTermination();
                                break;
                            }
                        };

                        app.disableSuddenTermination();
                        if (EventQueue.isDispatchThread()) {
                            r.run();
                        } else {
                            EventQueue.invokeLater(r);
                        }
					}

					@Override
					public void handleReOpenApplication(ApplicationEvent event) {
						// Nothing to do here
					}

                });

                // There is no stored response in this variant, so both methods only re-enable
                // sudden termination.
                system = new ISystem () {

                    @Override
                    public void exiting() {
                        app.enableSuddenTermination();
                    }

                    @Override
                    public void cancelQuit() {
                        app.enableSuddenTermination();
                    }
                };
            }
        } catch (Throwable t) {
            // No macOS integration. Stay quiet.
        }

        return system;
    }

}
