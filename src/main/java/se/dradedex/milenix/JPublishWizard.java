/*
 * A two-step publishing wizard built on one shared UploadBean. The accounts step copies the fields
 * into the selected AccountProfile through BeanBinder, saves all accounts, and tests or opens a
 * connection. A successful connect moves to the publish step, which reads accountsStep.current to
 * build a RemoteFSNode tree of the server and asks the bean's PathFinder for the web root and the
 * folder to select. Uploads and deletes run on worker threads that report to the shared progress
 * dialog; results return to the Swing thread through invokeLater. Hiding the publish step
 * disconnects, so reaching it again needs a new connect.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFSException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.JWizard;
import se.dradedex.component.JWizardStep;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * The publish window. Its first step lists the upload accounts, edits, adds, removes, tests and
 * connects them; its second step shows the folder tree of the connected server, where the album is
 * uploaded into the chosen folder, folders are made and deleted, and dropped files are uploaded.
 */
public class JPublishWizard extends JWizard {
    MileNixFrame frame;
    AlbumBean engine;
    /**
     * Both steps use this one bean, so the connection made by the accounts step is the one the
     * publish step lists, uploads through and closes.
     */
    UploadBean uploadBean = new UploadBean();
    /**
     * Registered as the bean's upload listener in the constructor; each worker thread clears its
     * abort flag before starting and hides it in a finally block.
     */
    JUploadProgressDialog progressDialog;
    /**
     * The publish step dereferences accountsStep.current in onShow and getBasePath, so an account
     * must be chosen before that step shows.
     */
    AccountsStep accountsStep = new AccountsStep();
    PublishStep publishStep = new PublishStep();

    public JPublishWizard(MileNixFrame frame, AlbumBean engine) {
        super(frame, Msg.get("publish.publishAlbumTitle"), false, null);
        this.frame = frame;
        this.engine = engine;
        // Created modal with this wizard as owner, before being registered as a listener, so the
        // bean has it from the first upload on.
        progressDialog = new JUploadProgressDialog(this, Msg.get("publish.publishAlbumTitle"), true);
        uploadBean.addUploadListener(progressDialog);
        // The wizard's cancel action is relabelled, since leaving this window closes it rather
        // than undoing anything.
        cancelAction.putValue(Action.NAME, Msg.get("close"));
        // Steps are added in order, so the accounts step is first and nextAction from it leads to
        // the publish step.
        addStep(accountsStep);
        addStep(publishStep);
        pack();
    }

    /**
     * Widens the window when the buttons of the step shown need more room.
     */
    public void update() {
        super.update();
        // Only grows the window: pack() runs only while it is showing and the button row wants
        // more width than it has, for example 520 pixels wanted in a 480 pixel panel.
        if (isShowing() && buttonPanel.getPreferredSize().width > buttonPanel.getWidth()) {
            pack();
        }
    }

    /**
     * Returns the cid of the chosen site account, else of the signed-in user, else null.
     */
    public String getMyMileNixCid() {
        return AccountManager.resolveCid(accountsStep.current);
    }

    private void showError(Throwable t) {
        if (t instanceof RemoteFSException) {
            // Remote file system errors get the upload bean's own dialog with the window title;
            // every other throwable goes to the generic one.
            UploadBean.showErrorDialog(this, (RemoteFSException) t, null, getTitle());
        } else {
            Debug.showErrorDialog(this, t);
        }
    }

    /**
     * Connects (or, with test, connects and disconnects) to the current account's server while a
     * dialog with an abort button shows.
     * @return true when it succeeded
     */
    private boolean connect(final boolean test) {
        // The account is read once, so the operation works on the account chosen when it was
        // launched.
        final AccountProfile account = accountsStep.current;
        SlowOperation op = new SlowOperation() {
            public void operation() throws Throwable {
                // A test sets the account on the bean and calls testConnection with the engine; a
                // real connect keeps the connection open for the publish step.
                if (test) {
                    uploadBean.setAccountProperties(account);
                    uploadBean.testConnection(engine);
                } else {
                    uploadBean.connect(account);
                }
            }

            public void abort() {
                try {
                    // Called when the user aborts; if there is no remote file system or no connect
                    // in progress, the exception is swallowed.
                    uploadBean.getRemoteFS().abortConnect();
                } catch (Exception ex) {
                    // Nothing to abort
                }
            }
        };
        try {
            JLabel label = new JLabel(Msg.get("publish.connecting", account.getFtpServer()), accountsStep.serverIcon,
                    JLabel.LEADING);
            // The result of launch is returned as is; any throwable from it is shown and turned
            // into false, so the test and connect actions stop there.
            return op.launch(this, label, accountsStep.serverConnectionIcon, getTitle());
        } catch (Throwable t) {
            showError(t);
            return false;
        }
    }

    /**
     * The list of upload accounts and the settings of the chosen one. The setting fields are named
     * as the account's properties they edit.
     */
    class AccountsStep extends JWizardStep {
        Icon serverIcon = new ImageIcon(JPublishWizard.class.getResource("images/publish/server.png"));
        Icon serverConnectionIcon = new ImageIcon(JPublishWizard.class.getResource("images/plug.png"));
        /**
         * The list is filled from the account manager once, when this step is built.
         */
        JList accountList = new JList(AccountManager.getInstance().getAccounts());
        /**
         * The account whose settings the fields show, or null; store, remove, test and connect all
         * depend on it.
         */
        AccountProfile current;

        JTextField name = new JSmartTextField(20);
        JTextField ftpServer = new JSmartTextField(20);
        JTextField ftpPort = new JSmartTextField(5);
        JTextField ftpUser = new JSmartTextField(12);
        JPasswordField ftpPassword = new JPasswordField(12);
        JCheckBox secureFtp = new JCheckBox(Msg.get("publish.secureFtp"));
        JCheckBox passiveMode = new JCheckBox(Msg.get("publish.passiveMode"));
        JCheckBox ftpForceUTF8 = new JCheckBox(Msg.get("publish.forceUTF8"));
        JTextField ftpWebRootDirectory = new JSmartTextField(20);
        JTextField webRootURL = new JSmartTextField(20);
        JCheckBox showServerRootDirectory = new JCheckBox(Msg.get("publish.showServerRoot"));

        Action addAction = new AbstractAction(Msg.get("publish.addAccount")) {
            public void actionPerformed(ActionEvent e) {
                try {
                    new JAddAccountDialog(JPublishWizard.this, true, false).setVisible(true);
                } catch (Exception ex) {
                    showError(ex);
                }
            }
        };
        Action removeAction = new AbstractAction(Msg.get("remove")) {
            public void actionPerformed(ActionEvent e) {
                // current is cleared before removal, so the selection change below finds current
                // null and its call to store() returns at once instead of saving fields into the
                // removed account.
                AccountProfile account = current;
                current = null;
                AccountManager.getInstance().removeAccount(account);
                save();
                // With an empty list JList selects nothing, current stays null, and updateActions
                // disables remove, test and connect.
                accountList.setSelectedIndex(0);
                updateActions();
            }
        };
        Action signupAction = new AbstractAction(Msg.get("publish.signup")) {
            public void actionPerformed(ActionEvent e) {
                try {
                    new JSignupWizard(JPublishWizard.this).setVisible(true);
                } catch (Exception ex) {
                    showError(ex);
                }
            }
        };
        Action testAction = new AbstractAction(Msg.get("publish.test")) {
            public void actionPerformed(ActionEvent e) {
                // store() runs first so the test uses the fields as edited; the short-circuit
                // means a rejected setting never reaches connect.
                if (store() && connect(true)) {
                    JOptionPane.showMessageDialog(JPublishWizard.this, Msg.get("publish.connectionOk"), getTitle(),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
        };
        Action connectAction = new AbstractAction(Msg.get("publish.connect")) {
            public void actionPerformed(ActionEvent e) {
                if (store() && connect(false)) {
                    // The account name is kept in the project, so onShow picks this account the
                    // next time; then the wizard moves to the publish step.
                    engine.setAccountProfileName(current.getName());
                    nextAction.actionPerformed(null);
                }
            }
        };

        AccountsStep() {
            super(Msg.get("publish.accounts"));
            accountList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            accountList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    AccountProfile selected = (AccountProfile) accountList.getSelectedValue();
                    // Adjusting events and a reselection of the shown account are ignored, so the
                    // fields are not stored and reloaded for nothing.
                    if (e.getValueIsAdjusting() || selected == current) {
                        return;
                    }
                    // Saves the edits into the account that was shown before current moves to the
                    // new one; with current null this does nothing.
                    store();
                    current = selected;
                    if (current != null) {
                        // Copies each account property into the field of the same name.
                        BeanBinder.getProperties(current, AccountsStep.this);
                        // The unset marker is shown as an empty field; store() turns an empty
                        // field back into the marker.
                        if (current.getFtpWebRootDirectory().equals(AccountProfile.VALUE_UNSET)) {
                            ftpWebRootDirectory.setText("");
                        }
                        // An address made from the server name is left out, so it follows the server.
                        AccountProfile unset = new AccountProfile();
                        unset.setFtpServer(current.getFtpServer());
                        if (current.getWebRootURL().equals(unset.getWebRootURL())) {
                            webRootURL.setText("");
                        }
                    }
                    updateActions();
                }
            });
            JScrollPane scrollPane = new JScrollPane(accountList);
            scrollPane.setPreferredSize(new Dimension(160, 260));
            JPanel settings = new JPanel(new RiverLayout());
            settings.setOpaque(false);
            settings.add("", new JLabel(Msg.get("publish.name")));
            settings.add("tab hfill", name);
            settings.add("br", new JLabel(Msg.get("publish.server")));
            settings.add("tab hfill", ftpServer);
            settings.add("br", new JLabel(Msg.get("publish.port")));
            settings.add("tab", ftpPort);
            settings.add("br", new JLabel(Msg.get("ui.userName")));
            settings.add("tab hfill", ftpUser);
            settings.add("br", new JLabel(Msg.get("ui.password")));
            settings.add("tab hfill", ftpPassword);
            settings.add("br tab", secureFtp);
            settings.add("br tab", passiveMode);
            settings.add("br tab", ftpForceUTF8);
            settings.add("br", new JLabel(Msg.get("publish.webRootDirectory")));
            settings.add("tab hfill", ftpWebRootDirectory);
            settings.add("br", new JLabel(Msg.get("publish.webRootURL")));
            settings.add("tab hfill", webRootURL);
            settings.add("br tab", showServerRootDirectory);
            // The list sits at the top left and the settings fill the rest of the width.
            add("vtop", scrollPane);
            add("vtop hfill", settings);
        }

        public Action[] getActions() {
            return new Action[] {addAction, removeAction, signupAction, testAction, connectAction, cancelAction};
        }

        public Action getDefaultAction() {
            return connectAction;
        }

        /**
         * Chooses the project's account, or the first one.
         */
        public void onShow() {
            if (current == null) {
                // setSelectedValue fires the selection listener, which sets current; when no
                // listed account matches this profile made from the name, current stays null and
                // the first entry is tried.
                accountList.setSelectedValue(new AccountProfile(engine.getAccountProfileName()), true);
                if (current == null) {
                    accountList.setSelectedIndex(0);
                }
            }
            updateActions();
        }

        public void onHide() {
            // Stores whenever the step is left, so edits are kept even when the user goes on
            // without testing.
            store();
        }

        /**
         * Adds an account, chooses it and saves the accounts.
         */
        void addAccount(AccountProfile account) {
            AccountManager.getInstance().addAccount(account);
            // Selecting the new account fires the listener, which stores the previous account and
            // shows the new one before saving.
            accountList.setSelectedValue(account, true);
            save();
        }

        /**
         * Puts the settings shown into the current account and saves the accounts.
         * @return false if a setting is wrong
         */
        boolean store() {
            if (current == null) {
                // With nothing chosen, nothing is stored and callers such as test and connect
                // stop.
                return false;
            }
            try {
                // A value the binder rejects is shown as an error and false is returned without
                // saving.
                BeanBinder.setProperties(current, this);
            } catch (RuntimeException ex) {
                showError(ex);
                return false;
            }
            // A blank web root folder is stored as the unset marker rather than as an empty
            // string.
            if (ftpWebRootDirectory.getText().trim().length() == 0) {
                current.setFtpWebRootDirectory(AccountProfile.VALUE_UNSET);
            }
            // Repaints so a renamed account shows its new name in the list at once.
            accountList.repaint();
            save();
            return true;
        }

        private void save() {
            try {
                AccountManager.getInstance().saveAccounts();
            } catch (Exception ex) {
                showError(ex);
            }
        }

        private void updateActions() {
            removeAction.setEnabled(current != null);
            testAction.setEnabled(current != null);
            connectAction.setEnabled(current != null);
        }
    }

    /**
     * The folder tree of the connected server. The album goes into the chosen album folder, or into
     * a folder named as the project inside the chosen folder.
     */
    class PublishStep extends JWizardStep implements RemoteFSContext {
        /**
         * Starts with no root; onShow puts in a new root each time the step shows.
         */
        JTree tree = new JTree(new DefaultTreeModel(null));
        RemoteFSTreeCellRenderer renderer = new RemoteFSTreeCellRenderer();
        JCheckBox advancedMode = new JCheckBox(Msg.get("publish.advancedMode"));
        JLabel targetLabel = new JLabel(" ");
        /**
         * Resolved web root folder from the path finder, used by urlOf; empty until onShow has
         * run.
         */
        String webRoot = "";

        Action newFolderAction = new AbstractAction(Msg.get("publish.newFolder")) {
            public void actionPerformed(ActionEvent e) {
                // The action is enabled only when target() is non-null, which needs a selected
                // folder node, so node is set here.
                RemoteFSNode node = selectedNode();
                String folder = JOptionPane.showInputDialog(JPublishWizard.this, Msg.get("publish.newFolderName"));
                // Cancelling the prompt or giving a blank name makes no folder.
                if (folder == null || folder.trim().length() == 0) {
                    return;
                }
                try {
                    uploadBean.getRemoteFS().createDirectory(IO.combinePaths(node.remotePath(), folder.trim()));
                } catch (Exception ex) {
                    showError(ex);
                }
                // The folder is listed again even after a failure, so the tree matches the server.
                refresh(node);
            }
        };
        Action deleteAction = new AbstractAction(Msg.get("publish.delete")) {
            public void actionPerformed(ActionEvent e) {
                final RemoteFSNode node = selectedNode();
                // The path is made relative to the login folder for deleting, confirming and the
                // album address.
                final String path = relative(node.remotePath());
                if (JOptionPane.showConfirmDialog(JPublishWizard.this, Msg.get("publish.deleteFolder", path), getTitle(),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                    return;
                }
                // The album address is worked out before deleting, and only for an album folder;
                // it is used afterwards to tell the site the album is gone.
                final String albumUrl = node.isAlbum() ? urlOf(path) : null;
                final AccountProfile account = accountsStep.current;
                // An abort of the last run is forgotten.
                progressDialog.abort = false;
                // Deleting runs off the Swing thread; the finally block hides the progress dialog
                // and lists the parent again, which exists because delete is disabled on the root.
                new Thread("Delete") {
                    public void run() {
                        try {
                            uploadBean.deleteDirectory(path);
                            if (albumUrl != null) {
                                notifySite(account, albumUrl, false);
                            }
                        } catch (OperationAbortedException ex) {
                            // Stopped by the user
                        } catch (Exception ex) {
                            showError(ex);
                        } finally {
                            progressDialog.setVisible(false);
                            refresh((RemoteFSNode) node.getParent());
                        }
                    }
                }.start();
            }
        };
        Action uploadAction = new AbstractAction(Msg.get("publish.upload")) {
            public void actionPerformed(ActionEvent e) {
                // Uploads with fullUpdate false; the upload-all action passes true.
                upload(false);
            }
        };
        Action uploadAllAction = new AbstractAction(Msg.get("publish.uploadAll")) {
            public void actionPerformed(ActionEvent e) {
                upload(true);
            }
        };

        PublishStep() {
            super(Msg.get("publish.publishStep"));
            // Albums and protected folders are marked as soon as they are shown.
            RemoteFSNode.setLateDiscovery(false);
            tree.setCellRenderer(renderer);
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            ToolTipManager.sharedInstance().registerComponent(tree);
            // Built with the tree, this step as context and the upload bean, using move as the
            // drag action.
            new RemoteFSTreeTransferHandler(tree, this, uploadBean, DnDConstants.ACTION_MOVE);
            tree.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    updateTarget();
                }
            });
            advancedMode.setOpaque(false);
            advancedMode.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Switching advanced mode rebuilds the tree and the selection through onShow.
                    onShow();
                }
            });
            JScrollPane scrollPane = new JScrollPane(tree);
            scrollPane.setPreferredSize(new Dimension(420, 260));
            add("hfill vfill", scrollPane);
            add("br", advancedMode);
            add("br hfill", targetLabel);
        }

        public Action[] getActions() {
            return new Action[] {backAction, newFolderAction, deleteAction, uploadAllAction, uploadAction, cancelAction};
        }

        public Action getDefaultAction() {
            return uploadAction;
        }

        /**
         * Lists the server again and chooses the folder the album went to before, or would go to.
         */
        public void onShow() {
            DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
            // The root is the server named by the current account with an empty path; its children
            // are listed through this step as context.
            model.setRoot(new RemoteFSNode(accountsStep.current.getFtpServer(), "", this));
            try {
                // The path finder resolves both the web root, which the renderer marks, and the
                // folder to preselect from the account and project.
                UploadBean.PathFinder pathFinder = uploadBean.getPathFinder(accountsStep.current, engine);
                webRoot = pathFinder.getResolvedWebRootDirectory();
                renderer.setWebRoot((TreeNode) treePath(webRoot).getLastPathComponent());
                TreePath target = treePath(pathFinder.getResolvedRemoteDirectory());
                tree.setSelectionPath(target);
                tree.scrollPathToVisible(target);
            } catch (Exception ex) {
                // On failure the tree keeps just its root and the error is shown; updateTarget
                // still runs so the actions match the selection.
                showError(ex);
            }
            updateTarget();
        }

        public void onHide() {
            // The connection is closed whenever this step is left, including Back, so returning
            // needs the connect action again.
            uploadBean.disconnect();
        }

        /**
         * Uploads dropped files into the chosen folder.
         */
        void doUploadFiles(final File[] files) {
            final RemoteFSNode node = selectedNode();
            // A drop with no folder chosen uploads nothing.
            if (node == null) {
                return;
            }
            progressDialog.abort = false;
            new Thread("Upload") {
                public void run() {
                    try {
                        // Uploads into the chosen node's own remote path, not into the project
                        // folder that target() would give.
                        uploadBean.uploadFiles(files, node.remotePath());
                    } catch (OperationAbortedException ex) {
                        // Stopped by the user
                    } catch (Exception ex) {
                        showError(ex);
                    } finally {
                        progressDialog.setVisible(false);
                        refresh(node);
                    }
                }
            }.start();
        }

        private void upload(final boolean fullUpdate) {
            // Read on the Swing thread before the worker starts, since the selection may change
            // while it runs.
            final String target = target();
            final AccountProfile account = accountsStep.current;
            if (target == null) {
                return;
            }
            progressDialog.abort = false;
            new Thread("Upload") {
                public void run() {
                    String albumUrl;
                    try {
                        RemoteFSDelegate fs = uploadBean.getRemoteFS();
                        // The target may be a project folder that does not exist yet, for example
                        // /www/photos/Summer, so it is made first.
                        if (!fs.exists(target)) {
                            fs.createDirectory(target);
                        }
                        // The engine gets the folder relative to the login folder, so the path
                        // finder can derive the album's web address for it.
                        engine.setRemoteDirectory(relative(target));
                        albumUrl = uploadBean.getPathFinder(account, engine).getResolvedAlbumURL();
                        uploadBean.setAbsoluteURL(albumUrl);
                        uploadBean.uploadAlbum(engine, fullUpdate);
                        if (albumUrl != null) {
                            notifySite(account, albumUrl, true);
                        }
                    } catch (OperationAbortedException ex) {
                        // An abort returns without the published message; the finally block still
                        // hides the dialog and refreshes.
                        return;
                    } catch (Exception ex) {
                        showError(ex);
                        return;
                    } finally {
                        progressDialog.setVisible(false);
                        refresh(selectedNode());
                    }
                    // Reached only when the upload succeeded; albumUrl may still be null, which
                    // published() reports.
                    published(account, albumUrl);
                }
            }.start();
        }

        /**
         * Tells the site in the background about an added or deleted album; nothing is told when
         * the site cannot be reached.
         */
        private void notifySite(AccountProfile account, String albumUrl, boolean added) {
            try {
                Notifier notifier = new Notifier(MileNixContext.getInstance());
                if (added) {
                    notifier.albumAddedBg(account, albumUrl, true);
                } else {
                    notifier.albumDeletedBg(account, albumUrl);
                }
            } catch (Exception ex) {
                // Failure to reach the site only prints to standard error; the upload or delete
                // stays done.
                System.err.println("Site not reached: " + ex);
            }
        }

        /**
         * Tells the site in the background that an album folder moved within the web root.
         */
        void albumMoved(String from, String to) {
            String oldUrl = urlOf(relative(from));
            String newUrl = urlOf(relative(to));
            try {
                // Both addresses are null unless the folder is inside the web root, so moves
                // outside it are not reported.
                if (oldUrl != null && newUrl != null) {
                    new Notifier(MileNixContext.getInstance()).albumMovedBg(accountsStep.current, oldUrl, newUrl);
                }
            } catch (Exception ex) {
                System.err.println("Site not reached: " + ex);
            }
        }

        private void published(final AccountProfile account, final String albumUrl) {
            // Called from a worker thread, so the dialogs are shown later on the Swing thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // No album address means the folder is outside the web root, so a message says
                    // no web folder was chosen.
                    if (albumUrl == null) {
                        JOptionPane.showMessageDialog(JPublishWizard.this, Msg.get("publish.NoWebDirectorySelected"));
                    } else if (account.isMyjalbum()) {
                        new JMarketingDialog(JPublishWizard.this, frame, albumUrl).setVisible(true);
                    } else if (JOptionPane.showConfirmDialog(JPublishWizard.this, Msg.get("publish.albumPublished", albumUrl),
                            getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        try {
                            BrowserLauncher.openURL(albumUrl);
                        } catch (Exception ex) {
                            showError(ex);
                        }
                    }
                }
            });
        }

        /**
         * Returns the chosen folder's node, or null.
         */
        RemoteFSNode selectedNode() {
            TreePath tp = tree.getSelectionPath();
            return tp != null ? (RemoteFSNode) tp.getLastPathComponent() : null;
        }

        /**
         * Returns the absolute path of the folder the album goes to, or null.
         */
        String target() {
            RemoteFSNode node = selectedNode();
            // A leaf is not a folder the album can go in, so no node or a leaf gives null and
            // disables the upload actions.
            if (node == null || node.isLeaf()) {
                return null;
            }
            node.getChildCount();
            // The project name is the last part of the engine's directory; with project folder
            // Summer, choosing /www/photos gives /www/photos/Summer, while choosing a folder named
            // Summer or an album folder uses that folder itself.
            String project = new File(engine.getDirectory()).getName();
            if (node.isAlbum() || node.toString().equals(project)) {
                return node.remotePath();
            }
            return IO.combinePaths(node.remotePath(), project);
        }

        private void updateTarget() {
            RemoteFSNode node = selectedNode();
            String target = target();
            targetLabel.setText(target != null ? Msg.get("publish.targetFolder", target) : " ");
            uploadAction.setEnabled(target != null);
            uploadAllAction.setEnabled(target != null);
            newFolderAction.setEnabled(target != null);
            // Delete needs only a non-root selection, while upload and new folder need a non-null
            // target.
            deleteAction.setEnabled(node != null && !node.isRoot());
        }

        /**
         * Lists a folder again.
         */
        private void refresh(final RemoteFSNode node) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // A null node is skipped, since upload's finally may pass a null selection.
                    if (node != null) {
                        // The node drops its listing and the model is told its children changed,
                        // so the tree lists the folder again; updateTarget runs after it.
                        node.invalidate();
                        ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
                        updateTarget();
                    }
                }
            });
        }

        /**
         * Returns the tree path of a folder given relative to the login folder (or absolute), as far
         * as it is in the tree.
         */
        private TreePath treePath(String folder) {
            // A relative folder is first put under the login folder, for example photos under
            // /home/u gives /home/u/photos, then made relative to the tree's base path.
            String path = folder.startsWith("/") ? folder : IO.combinePaths(uploadBean.getBaseDirectory(), folder);
            String rel = IO.relativePath(path, getBasePath());
            // A result starting with .. lies outside the base and . is the base itself; both map
            // to the root of the tree.
            return RemoteFSNode.treePath(rel.startsWith("..") || rel.equals(".") ? "" : rel, tree.getModel());
        }

        /**
         * Returns a path relative to the login folder, or the absolute path of a folder outside it.
         */
        private String relative(String path) {
            String rel = IO.relativePath(path, uploadBean.getBaseDirectory());
            // Outside the login folder the absolute path is kept; the login folder itself becomes
            // the empty string.
            return rel.startsWith("..") ? path : rel.equals(".") ? "" : rel;
        }

        /**
         * Returns the web address of a folder below the web root, or null.
         */
        private String urlOf(String folder) {
            String uri = IO.relativePath(folder, webRoot);
            // An absolute folder is outside the login folder and one starting with .. relative to
            // the web root is outside it; neither has a web address.
            if (uri.startsWith("..") || folder.startsWith("/")) {
                return null;
            }
            // The web root itself maps to the account's web root URL; a subfolder is joined onto
            // that URL.
            return IO.combinePaths(accountsStep.current.getWebRootURL(), uri.equals(".") ? "" : uri);
        }

        public boolean isAdvancedMode() {
            return advancedMode.isSelected();
        }

        public RemoteFSDelegate getRemoteFS() {
            return uploadBean.getRemoteFS();
        }

        /**
         * A folder holding an .htaccess file is password protected.
         */
        public Collection<String> getProtectedPaths() {
            // Only contains is overridden: each call asks the server whether the folder holds
            // .htaccess, and any error counts as unprotected, while every other list method sees
            // an empty list.
            return new ArrayList<String>() {
                public boolean contains(Object path) {
                    try {
                        return uploadBean.getRemoteFS().exists(IO.combinePaths((String) path, ".htaccess"));
                    } catch (Exception ex) {
                        return false;
                    }
                }
            };
        }

        public Component getOwningWindow() {
            return JPublishWizard.this;
        }

        public String getBasePath() {
            // With the show-server-root setting the tree is based at the server root, otherwise at
            // the login folder; treePath and the tree's layout depend on this choice.
            return accountsStep.current.isShowServerRootDirectory() ? "" : uploadBean.getBaseDirectory();
        }
    }
}
