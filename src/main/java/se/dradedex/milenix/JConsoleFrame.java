/*
 * A script console window: BeanShell code typed in the top area runs when the menu shortcut key is
 * pressed with E or Enter, and the bottom area collects text written to the stream from
 * getPrintStream. Each run evaluates the selection, or the whole text when nothing is selected, in
 * one reused interpreter whose class loader reaches the plugins folder. Before that it calls the
 * main window's ui2Engine and builds a fresh variable map from its engine. The result is printed
 * to System.out after "==>", and script errors become dialogs or, for an abort, a status bar
 * message.
 */
package se.dradedex.milenix;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.ParseException;
import bsh.TargetError;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.io.ConsoleStream;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Debug;
import se.dradedex.util.PrintSafeHashMap;

public class JConsoleFrame extends JFrame
{
	JScrollPane jScrollPane1 = new JScrollPane();
	JTextArea console = new JSmartTextArea();
	JSplitPane jSplitPane1 = new JSplitPane();
	JScrollPane jScrollPane2 = new JScrollPane();
	JTextArea output = new JSmartTextArea();
	/**
	 * Autoflush is on, so each println is passed to the wrapped ConsoleStream at once.
	 */
	PrintStream stream = new PrintStream(new ConsoleStream(output), true);
	MileNixFrame ui;
	Interpreter interpreter = new Interpreter();
	ClassLoader loader;

	public JConsoleFrame()
	{
		try
		{
			// If building the loader or the layout fails, the error is only printed and the frame
			// stays as far as it got.
			loader = new URLClassLoader(new URL[]
			{ Config.getConfig().pluginsDir.toURL() });
			jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public JConsoleFrame(MileNixFrame ui)
	{
		this.ui = ui;
		try
		{
			loader = new URLClassLoader(new URL[]
			{ Config.getConfig().pluginsDir.toURL() });
			jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	void jbInit() throws Exception
	{
		interpreter.setClassLoader(loader);
		console.setText("");
		jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jSplitPane1.setLeftComponent(jScrollPane1);
		jSplitPane1.setRightComponent(jScrollPane2);
		output.setColumns(100);
		output.setRows(20);
		getContentPane().add(jSplitPane1, BorderLayout.CENTER);
		jSplitPane1.add(jScrollPane1, JSplitPane.TOP);
		jSplitPane1.add(jScrollPane2, JSplitPane.BOTTOM);
		jScrollPane2.getViewport().add(output, null);
		jScrollPane1.getViewport().add(console, null);
		Action evalExpression = new AbstractAction()
		{

			public void actionPerformed(ActionEvent e)
			{
				try
				{
					String expr = console.getSelectedText();
					if (expr == null)
						expr = console.getText();
					// Runs before each evaluation, so whatever it changes on the engine is in
					// place when processExpression reads the engine's globals.
					ui.ui2Engine();
					System.out.println("==> " + processExpression(expr));
				}
				catch (ElementException ex)
				{
					Debug.showCopyableError(JConsoleFrame.this, ex, Msg.getString("ui.scriptingError"));
				}
				catch (OperationAbortedException ex)
				{
					ui.statusBar.setText(Msg.getString("ui.operationAborted"));
				}
				catch (Exception ex)
				{
					Debug.showErrorDialog(JConsoleFrame.this, ex);
				}
			}

		};
		// The menu shortcut mask is Ctrl on most systems and Command on macOS.
		KeyStroke ctrlE = KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		console.registerKeyboardAction(evalExpression, "evalExpression", ctrlE, JComponent.WHEN_FOCUSED);
		KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		console.registerKeyboardAction(evalExpression, "evalExpression", ctrlEnter, JComponent.WHEN_FOCUSED);
		pack();
		jSplitPane1.setDividerLocation(100);
		setSize(new Dimension(640, 480));
	}

	public void setText(String text)
	{
		console.setText(text);
	}

	public String getText()
	{
		return console.getText();
	}

	public PrintStream getPrintStream()
	{
		return stream;
	}

	@SuppressWarnings("unchecked")
	Object processExpression(String expr) throws ElementException
	{
		// Globals go in first and user variables after them, so a user variable overrides a global
		// of the same name.
		Map vars = new PrintSafeHashMap();
		ui.engine.addGlobals(vars);
		Map userVariables = ui.engine.getUserVariables();
		if (userVariables != null)
			vars.putAll(userVariables);
		ui.engine.setVars(vars, interpreter);
		// ParseException and TargetError extend EvalError, so they are caught before it.
		// TargetError wraps an exception thrown by the script's own code.
		try
		{
			return interpreter.eval(expr);
		}
		catch (ParseException e)
		{
			throw new ElementException(e.getMessage() + "\n\nDetails:\n" + e.getErrorSourceFile());
		}
		catch (TargetError e)
		{
			Throwable target = e.getTarget();
			// An abort is passed out unwrapped, without being declared, so the action shows the
			// status message instead of an error dialog.
			if (target instanceof OperationAbortedException)
				throw ((OperationAbortedException) target);
			throw new ElementException("Exception caused by line " + e.getErrorLineNumber() + ": " + e.getTarget() + "\n\nDetails:\n" + e.getMessage());
		}
		catch (EvalError e)
		{
			throw new ElementException("Evaluation error on line " + e.getErrorLineNumber() + ":" + "\n\nDetails:\n" + e.getMessage());
		}
	}
}
