package se.pelrabex.mt.ui;

import javax.swing.JFrame;

/** The frame of the program's main windows. */
public class UIBlurFrame extends JFrame {
}
