/*
 * Builds a help form or an error form on the midlet's display, with one exit command per form, and
 * handles exit from both: leaving help calls the midlet's setActiveMenu, while leaving the error
 * form calls its Exit.
 */
package unnamed;

import com.veldetra.KaraokeMain;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class HelpScreen implements CommandListener {
	
	private KaraokeMain midlet;
	private Form helpForm = null;
	private Form errorForm = null;
	private Command exitCommand = null;
	private Command errorExitCommand = null;
	private String helpText = "Xin lien he so dien thoai 18000000 de duoc tro giup.\nMien phi cuoc goi doi voi cac thue bao mang Vinaphone va Mobifone";
	
	
	public HelpScreen(KaraokeMain midlet) {
		this.midlet = midlet;
		// Created once here, so repeated showHelp calls all attach this same instance, which
		// commandAction matches by identity.
		this.exitCommand = new Command("Thoat", Command.EXIT, 1);
	}
	
	public final void showHelp() {
		this.helpForm = new Form("Tro giup");
		helpForm.addCommand(this.exitCommand);
		helpForm.append(this.helpText);
		Display.getDisplay(this.midlet).setCurrent(helpForm);
		helpForm.setCommandListener(this);
		
	}

	public final void showError() {
		errorForm = new Form("Error !!!");
		// A new command per call; only the latest one matches in commandAction.
		errorExitCommand = new Command("Thoat", Command.EXIT, 1);
		errorForm.addCommand(errorExitCommand);
		Display.getDisplay(midlet).setCurrent(errorForm);
		errorForm.setCommandListener(this);
	}

	/**
	 * Until showError runs, errorExitCommand is null, so only the help exit can match.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if(command == this.exitCommand) {
			midlet.setActiveMenu();
		}
		if(command == this.errorExitCommand) {
			midlet.Exit();
		}
	}

}
