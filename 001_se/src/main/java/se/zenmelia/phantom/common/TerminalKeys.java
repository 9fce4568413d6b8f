/*
 * Maps each terminal key name to a fixed int code so that implementers of this interface can use
 * the names unqualified. Codes are distinct but not contiguous: the values 0 to 98 have gaps, some
 * marked "Not used" and others left unassigned. A value with no constant matches no key name here,
 * so code that compares or switches on these codes must allow for such values.
 */
package se.zenmelia.phantom.common;

public interface TerminalKeys{
	public final static int KEY_LeftTab=0;
	public final static int KEY_Clear=1;
	public final static int KEY_Delete=2;
	public final static int KEY_Enter=3;
	public final static int KEY_EraseEOF=4;
	public final static int KEY_Help=5;
	public final static int KEY_Insert=6;
	// Not used 7
	public final static int KEY_CursorLeft=8;
	public final static int KEY_NewLine=9;
	public final static int KEY_Space=10;
	public final static int KEY_Print=11;
	public final static int KEY_Reset=12;
	public final static int KEY_RightTab=13;
	public final static int KEY_CursorUp=14;
	public final static int KEY_CursorDown=15;
	/**
	 * No constant takes 16, so KEY_CapsLock sits two above KEY_CursorDown.
	 */
	public final static int KEY_CapsLock=17;
	public final static int KEY_CursorRight=18;
	public final static int KEY_Home=19;
	/**
	 * KEY_PF1 to KEY_PF24 are contiguous, so function key n is KEY_PF1 + n - 1; for PF12 that is
	 * 20 + 11 = 31, which is KEY_PF12.
	 */
	public final static int KEY_PF1=20;
	public final static int KEY_PF2=21;
	public final static int KEY_PF3=22;
	public final static int KEY_PF4=23;
	public final static int KEY_PF5=24;
	public final static int KEY_PF6=25;
	public final static int KEY_PF7=26;
	public final static int KEY_PF8=27;
	public final static int KEY_PF9=28;
	public final static int KEY_PF10=29;
	public final static int KEY_PF11=30;
	public final static int KEY_PF12=31;
	public final static int KEY_PF13=32;
	public final static int KEY_PF14=33;
	public final static int KEY_PF15=34;
	public final static int KEY_PF16=35;
	public final static int KEY_PF17=36;
	public final static int KEY_PF18=37;
	public final static int KEY_PF19=38;
	public final static int KEY_PF20=39;
	public final static int KEY_PF21=40;
	public final static int KEY_PF22=41;
	public final static int KEY_PF23=42;
	public final static int KEY_PF24=43;
	// Not used 44
	public final static int KEY_End=45;
	// Not used 46
	// Not used 47
	public final static int KEY_PageUp=48;
	public final static int KEY_PageDown=49;
	/**
	 * KEY_PA1 to KEY_PA3 are contiguous at 50 to 52, so PA key n is KEY_PA1 + n - 1.
	 */
	public final static int KEY_PA1=50;
	public final static int KEY_PA2=51;
	public final static int KEY_PA3=52;
	public final static int KEY_Test=53;
	public final static int KEY_WordDelete=54;
	public final static int KEY_FieldExit=55;
	public final static int KEY_EraseInput=56;
	public final static int KEY_SystemRequest=57;
	public final static int KEY_InsertToggle=58;
	public final static int KEY_CursorSelect = 59;
	public final static int KEY_CursorLeftFast = 60;
	
	/**
	 * Neither 61 nor 62 has a constant, and 64 below is skipped too.
	 */
	public final static int KEY_Attention=63;
	
	public final static int KEY_PrintPS = 65;
	public final static int KEY_CursorUpFast = 66;
	public final static int KEY_CursorDownFast = 67;
	/**
	 * Value 68 is left without a constant between KEY_CursorDownFast and KEY_CmdKey.
	 */
	public final static int KEY_CmdKey = 69;
	public final static int KEY_CursorRightFast = 70;
	public final static int KEY_DestructiveBackspace = 71;
	
	/**
	 * Nothing from 72 to 86 is assigned; from KEY_PrintPC the codes run unbroken up to 98, the
	 * largest key code defined here.
	 */
	public final static int KEY_PrintPC = 87;
	public final static int KEY_ForwardWordTab = 88;
	public final static int KEY_BackwardWordTab = 89;
	public final static int KEY_FieldMinus = 90;
	public final static int KEY_FieldPlus = 91;
	public final static int KEY_RecordBackspace = 92;
	public final static int KEY_Backspace = 93;
	public final static int KEY_AlternateCursor = 94;
	public final static int KEY_MinusSign = 95;
	public final static int KEY_PlusSign = 96;
	public final static int KEY_Dup = 97;
	public final static int KEY_FieldMark = 98;
}
