/*
 * Builds one shared AWT window that shows a centered text label as a drop area, with an Options
 * menu whose checkbox toggles always-on-top. getInstance creates the frame on first use and hands
 * back that same object afterwards; showDragAndDropFrame then gives it a fixed 400 by 100 size and
 * makes it visible, and setLabelText replaces the label text. Closing the window only disposes it,
 * so the static reference survives and the next show reuses the same frame.
 */
package jp.co.sellerex.viewer.ui;

import ij.Prefs;
import ij.gui.GUI;

import java.awt.CheckboxMenuItem;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JLabel;

/**
 * OlympusViewerのDragAndDropフレーム
 *
 */
public class DragAndDropFrame extends Frame implements WindowListener {
    private static final long serialVersionUID = 1L;

    /**
     * Set only by getInstance and never cleared, not even when the window is closed.
     */
    private static DragAndDropFrame dragAndDropFrame                      = null;
    private JLabel                  label                                 = null;

    /**
     * ドラッグアンドドロップのフレームを生成する
     */
    private DragAndDropFrame() {
        // Private so the only way to obtain a frame is getInstance.
        super("OlympusViewer DragDrop Panel");

        // 黒背景の設定時はシステムの配色を使う
        if (Prefs.blackCanvas) {
            setForeground(SystemColor.controlText);
            setBackground(SystemColor.control);
        }
        // The frame is its own window listener; of its callbacks only windowClosing does anything.
        addWindowListener(this);

        // 中心の位置に配置する
        GUI.center(this);

        // ラベル
        label = new JLabel("Drag And Drop File Here", JLabel.CENTER);

        add(label);

        // メニューバーの形
        MenuBar bar = new MenuBar();
        Menu menu = new Menu("Options");
        bar.add(menu);
        final CheckboxMenuItem sbar = new CheckboxMenuItem("Always on Top");
        sbar.setState(false);
        // Copies the checkbox state onto the frame on every toggle, so the menu item and the
        // window setting stay in step.
        sbar.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (sbar.getState()) {
                    setAlwaysOnTop(true);
                } else {
                    setAlwaysOnTop(false);
                }
            }
        });

        menu.add(sbar);
        this.setMenuBar(bar);
    }

    /**
     * フレームの表示をする
     */
    public void showDragAndDropFrame() {
        this.setSize(400, 100);
        this.setResizable(false);
        this.setVisible(true);
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        this.dispose();
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    public void itemStateChanged(ItemEvent e) {

    }

    public static DragAndDropFrame getInstance() {
        if (dragAndDropFrame == null) {
            dragAndDropFrame = new DragAndDropFrame();
        }
        return dragAndDropFrame;
    }

    /**
     * ドラッグアンドドロップ領域のラベルを更新する
     * @param text　ラベルの文字列
     */
    public void setLabelText(String text) {
        label.setText(text);
    }
}
