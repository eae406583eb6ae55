/*
 * Builds one ad's row in the transfer list: a titled panel with a progress bar, a status label and
 * a Cancel button, all driven from JGit's batching callbacks. Transfer code calls onUpdate or
 * onEndTask on its own thread. Each callback queues a mode change, a text change and, when the
 * total is known, a percentage onto the event queue, and those run in the order they were queued.
 * The Cancel button runs on the event thread, sets the cancelled flag and interrupts the thread
 * given to the constructor, which is how a running transfer learns to stop.
 */
package com.ralnoro.ui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.InvalidParameterException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.eclipse.jgit.lib.BatchingProgressMonitor;

/**
 * Swing panel for one ad in transfer that is also a JGit progress monitor, so transfer code can
 * report progress straight to it; the setters pass their changes to the event dispatch thread, in
 * order. Two instances are equal when their ad ids match, whatever their order id.
 */
public class AdInTransit extends BatchingProgressMonitor {

    /**
     * Text shown on the cancel button.
     */
    private static final String CANCEL_LBL = "Cancel";
    
    private String adId;
    private String orderId;
    /**
     * The thread interrupted when Cancel is clicked; cancelActionPerformed calls interrupt on it,
     * so it has to be non-null for the button to work.
     */
    private Thread thread;
    /**
     * Written on the event thread by the Cancel button and read by the transfer thread through
     * isCancelled; volatile is what makes the write visible to that other thread.
     */
    private volatile boolean cancelled;
    
    private javax.swing.JButton singleAdInTransitCancelButton;
    private javax.swing.JLabel singleAdInTransitLabel;
    private javax.swing.JPanel singleAdInTransitPanel;
    private javax.swing.JProgressBar singleAdInTransitProgressBar;

    public AdInTransit(String adId, String orderId, Thread thread) {
        // Rejects null and blank ids: "  " trims to "" and throws, so every instance has a usable
        // adId for equals, hashCode and the component names. The order id and the thread are not
        // checked.
        if (adId == null || adId.trim().equals("")) {
            throw new InvalidParameterException("Ad Id cannot be null or empty when creating an AdInTransit object.");
        }

        this.adId = adId;
        this.orderId = orderId;
        this.thread = thread;
        
        // The components exist before initComponents runs, so that method only configures and lays
        // them out.
        singleAdInTransitPanel = new JPanel();
        singleAdInTransitProgressBar = new JProgressBar();
        singleAdInTransitLabel = new JLabel();
        singleAdInTransitCancelButton = new JButton();

        initComponents();
    }

    private void initComponents() {
        singleAdInTransitCancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                cancelActionPerformed(evt);
            }
        });
        
        // The panel's left-aligned title is the order id, set once here.
        singleAdInTransitPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, orderId, javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.DEFAULT_POSITION));
        singleAdInTransitPanel.setFont(new java.awt.Font("DejaVu LGC Sans", java.awt.Font.PLAIN, 12));
        // Each component name ends with the ad id, so ad id 42 gives singleAdInTransitPanel_42 and
        // the rows of different ads carry distinct names.
        singleAdInTransitPanel.setName("singleAdInTransitPanel_" + adId); // NOI18N

        singleAdInTransitProgressBar.setName("singleAdInTransitProgressBar_" + adId); // NOI18N

        singleAdInTransitLabel.setFont(new java.awt.Font("DejaVu LGC Sans", java.awt.Font.PLAIN, 12));
        singleAdInTransitLabel.setName("singleAdInTransitLabel_" + adId); // NOI18N

        singleAdInTransitCancelButton.setFont(new java.awt.Font("DejaVu LGC Sans", java.awt.Font.PLAIN, 12));
        singleAdInTransitCancelButton.setText(CANCEL_LBL);
        singleAdInTransitCancelButton.setName("singleAdInTransitCancelButton_" + adId); // NOI18N

        org.jdesktop.layout.GroupLayout singleAdInTransitPanelLayout = new org.jdesktop.layout.GroupLayout(singleAdInTransitPanel);
        singleAdInTransitPanel.setLayout(singleAdInTransitPanelLayout);
        // Horizontally the label sits over the bar in one column that may stretch, with the bar
        // preferring 331 pixels. Then come a gap, the button fixed at 96, and a trailing gap that
        // can stretch.
        singleAdInTransitPanelLayout.setHorizontalGroup(
            singleAdInTransitPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(singleAdInTransitPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(singleAdInTransitPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, singleAdInTransitLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, singleAdInTransitProgressBar, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 331, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(singleAdInTransitCancelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 96, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically the bar sits above the label, and the button runs in parallel with that pair,
        // aligned to the top.
        singleAdInTransitPanelLayout.setVerticalGroup(
            singleAdInTransitPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(singleAdInTransitPanelLayout.createSequentialGroup()
                .add(singleAdInTransitProgressBar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(singleAdInTransitLabel))
            .add(singleAdInTransitCancelButton)
        );
    }

    public void cancelActionPerformed(ActionEvent evt) {
        // The flag is set before the interrupt, so when the interrupted thread wakes and asks
        // isCancelled it already reads true.
        cancelled = true;
        thread.interrupt();
    }
    
    /**
     * Stays true once Cancel was clicked, even after the transfer has cleared the thread's
     * interrupt.
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void repaint() {
        this.singleAdInTransitProgressBar.repaint();
        this.singleAdInTransitLabel.repaint();
        this.singleAdInTransitPanel.repaint();
    }

    public void setText(final String text) {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                singleAdInTransitLabel.setText(text);
            }
        });
    }

    public void setIndeterminant(final boolean indeterminate) {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                singleAdInTransitProgressBar.setIndeterminate(indeterminate);
            }
        });
    }

    public void setProgress(final int percent) {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                // The mode is read when this runnable runs, not when it was queued. Because
                // onUpdate queues setIndeterminant(false) first, the bar is already determinate
                // here and takes the value; in indeterminate mode the percentage is dropped.
                if (!singleAdInTransitProgressBar.isIndeterminate()) {
                    singleAdInTransitProgressBar.setValue(percent);
                }
            }
        });
    }

    public String getAdId() {
        return this.adId;
    }

    public String getOrderId() {
        return this.orderId;
    }
    
    public JPanel getSingleAdInTransitPanel() {
        return this.singleAdInTransitPanel;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AdInTransit)) {
            return false;
        }

        AdInTransit other = (AdInTransit) obj;
        // Only adId decides equality, so two instances for the same ad with different order ids or
        // threads are equal; the instanceof test above is false for null.
        return this.adId.equals(other.adId);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Uses the same field as equals: if adId.hashCode() is 5, hash is 1*31+5 = 36, so equal
        // objects share a hash.
        hash = hash * 31 + this.adId.hashCode();
        return hash;
    }

    @Override
    protected void onUpdate(String taskName, int workCurr) {
        // Called for tasks with no known total: the bar switches to indeterminate and the label
        // shows the task name, for example "Counting objects".
        setIndeterminant(true);
        setText(taskName);
    }

    @Override
    protected void onEndTask(String taskName, int workCurr) {
        setIndeterminant(true);
        // At the end of an unsized task the label reads "Finished " plus the name, for example
        // "Finished Counting objects", and the bar stays indeterminate.
        setText("Finished " + taskName);
    }

    @Override
    protected void onUpdate(String taskName, int workCurr, int workTotal, int percentDone) {
        // Called for sized tasks, with percentDone computed by JGit from workCurr and workTotal.
        // For example, 30 of 120 gives 25, which setProgress puts on the bar after the mode switch
        // queued before it.
        setIndeterminant(false);
        setText(taskName);
        setProgress(percentDone);
    }

    @Override
    protected void onEndTask(String taskName, int workCurr, int workTotal, int percentDone) {
        // The final sized update keeps the last percentage on the bar and marks the task finished
        // in the label.
        setIndeterminant(false);
        setText("Finished " + taskName);
        setProgress(percentDone);
    }
}
