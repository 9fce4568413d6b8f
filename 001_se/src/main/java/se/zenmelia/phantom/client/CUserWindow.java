/*
 * Hosts the component of a user window control, chosen by the create stream. A nonzero first byte
 * gives a predefined window; types "I", "T" and "S" with an empty name give an external image or a
 * bar; anything else loads a class by reflection and builds it from a byte block. When loading
 * fails, a red multi-line text field showing the error and stack trace takes its place and the
 * error is logged. Later updates, events, loading, disposal and focus calls are passed to
 * whichever component was created.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.Utilities;

public class CUserWindow extends PControl {
    private Component content;
    private boolean hasSubTransaction;

    @Override
    void create(PPanel panel,int index,Container parentContainer,
                Transaction transaction,int ctlType) {
        super.create(panel,index,parentContainer,transaction,ctlType);
        Phantom applet=getPhantomApplet();
        {
            // A nonzero byte selects a predefined window, and the type and name strings are then
            // not read.
            int builtinType=transaction.readByte();
            if (builtinType!=0) {
                content=new PJUserWindowPredefined(FontManager.getInstance(),builtinType,
                                                   getForegroundIndex());
            } else {
                String type=transaction.readString();
                String name=transaction.readString();
                String error=null;
                String tooltip=null;
                // The short types apply only with an empty name; any other type or name falls
                // through to loading a class.
                if (name.isEmpty()) {
                    if (type.equals("I")) {
                        content=new PJExternalImage(applet.getImageManager(),transaction.readString());
                        content.setBackground(panel.getContainer().getBackground());
                    } else if (type.equals("T")) {
                        content=new PJBar(FontManager.getInstance(),applet.getImageManager(),this,panel,transaction,true);
                    } else if (type.equals("S")) {
                        content=new PJBar(FontManager.getInstance(),applet.getImageManager(),this,panel,transaction,false);
                    }
                }
                if (content==null) {
                    // Bit 0x01 marks a sub-transaction. Bit 0x02 selects the "zenterix" package.
                    int mark=transaction.readByte();
                    hasSubTransaction=(mark&0x01)!=0;
                    String prefix=(mark&0x02)!=0?"zenterix":"cuserwin";
                    // The byte block is read before the sub-transaction, matching their order in
                    // the stream.
                    int len=transaction.readUShort();
                    byte[] data=transaction.readData(len);
                    Transaction subTrans=hasSubTransaction?transaction.readSubTransaction():null;
                    try {
                        // For example, type "A" and name "B" give the class cuserwin.A_B, or
                        // zenterix.A_B with bit 0x02.
                        String className=prefix+'.'+type+'_'+name;
                        // Outside applet mode the image manager's loader is preferred when it
                        // gives one; otherwise this class's loader is used, or Class.forName when
                        // that is null.
                        ClassLoader loader=getClass().getClassLoader();
                        if (Phantom.isApplet==false) {
                            ClassLoader loader2=applet.getImageManager().getClassLoader();
                            if (loader2!=null) {
                                loader=loader2;
                            }
                        }
                        Class<?> c=loader!=null?loader.loadClass(className):Class.forName(className);
                        if (c==null) {
                            throw new ClassNotFoundException(className);
                        }
                        // The class needs a public constructor taking this control's runtime class
                        // and a byte array; getConstructor matches exact parameter types, so a
                        // constructor declared with a supertype is not found.
                        Constructor<?> cons=c.getConstructor(
                            new Class [] {this.getClass(),
                            data.getClass()});
                        content=(Component)cons.newInstance(
                            new Object [] {this,data});
                        setMarkingAllowed(false);
                        // A ClassCastException here, when the content is no PJUserWindow, is
                        // caught below and shown as a load error.
                        if (hasSubTransaction) {
                            ((PJUserWindow)content).create(subTrans);
                        }
                    } catch (InvocationTargetException e) {
                        // For errors thrown inside the constructor, the tooltip adds the target's
                        // stack trace to the wrapper's message.
                        tooltip=error=e.toString();
                        Throwable target=e.getTargetException();
                        if (target!=null) {
                            tooltip+=": "+Utilities.getStackTrace(target);
                        }
                    } catch (Throwable e) {
                        // Any other failure, such as a missing class or constructor, shows its own
                        // stack trace.
                        error=e.toString();
                        tooltip=Utilities.getStackTrace(e);
                    }
                    if (error!=null) {
                        String header="UserWindow("+type+'_'+name+"): ";
                        error=header+error;
                        tooltip=header+tooltip;
                        applet.logEvent("Error loading "+tooltip);
                        PJMLE mle=new PJMLE(applet,tooltip,
                                            2,
                                            2,
                                            false,0,0,true);
                        mle.setForeground(Color.white);
                        mle.setBackground(Color.red);
                        Utilities.setToolTipText(mle,"<html>"+Utilities.getHTMLString(tooltip));
                        content=mle;
                    }
                }
            }
        }
        initComponent(content);
    }
    @Override
    void update2(Transaction transaction) {
        super.update2(transaction);
        if (content instanceof PJBar) {
            ((PJBar)content).update(transaction);
        } else if (content instanceof PJExternalImage) {
            ((PJExternalImage)content).readText(transaction);
        } else if (hasSubTransaction==true) {
            Transaction subTrans=transaction.readSubTransaction();
            if (content instanceof PJUserWindow) {
                ((PJUserWindow)content).update(subTrans);
            }
        }
    }
    @Override
    void clearTextBinding() {
        if (content instanceof PJBar) {
            ((PJBar)content).dispose();
        } else if (content instanceof PJUserWindow) {
            ((PJUserWindow)content).dispose();
        } else if (content instanceof PJUserWindowPredefined) {
            ((PJUserWindowPredefined)content).dispose();
        }
    }
    @Override
    void onEvent(Transaction transaction,AEvent evt) {
        if (hasSubTransaction==true) {
            Transaction subTrans=new Transaction () ;
            if (content instanceof PJUserWindow) {
                ((PJUserWindow)content).issueUpdate(subTrans);
                if (subTrans.hasAppendedData()) {
                    transaction.appendShort(getIndex());
                    transaction.appendSubTransaction(subTrans);
                }
            }
        }
    }
    @Override
    void onLoad() {
        if (content instanceof PJUserWindow) {
            ((PJUserWindow)content).updateStates();
        } else if (content instanceof PJBar) {
            ((PJBar)content).updateStates();
        }
    }
    @Override
    boolean isKeyConsumed(KeyEvent e) {
        if (content instanceof PJUserWindow) {
            return ((PJUserWindow)content).setFocus(e);
        }
        return false;
    }
    @Override
    public String getText(Rectangle marked) {
        String ret=null;
        try {
            Method m=content.getClass().getMethod("getText",Rectangle.class);
            ret=(String)m.invoke(content,marked);
        } catch (Exception ex) {
            try {
                Method m=content.getClass().getMethod("getText");
                ret=(String)m.invoke(content);
            } catch (Exception ex2) {
            }
        }
        return ret;
    }
}
