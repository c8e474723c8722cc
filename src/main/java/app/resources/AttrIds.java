/*
 * Holds two groups of fixed integers for interface attributes: scalar int constants with small
 * values from 0 to 24, and int arrays of larger values. Every field is static final with a literal
 * initializer. That makes the scalars compile-time constants, which referencing classes copy in
 * when they are compiled, so changing one here needs those classes rebuilt. No method runs; the
 * only state is what class loading sets up.
 */
package app.resources;

/**
 * 界面上的属性ID
 */
public final class AttrIds {
	/**
	 * Many scalar values repeat under different names: attrA, attrF0, attrH, attrK0, attrL and
	 * others are all 0, while attrA0 and attrC are both 2. A value alone therefore cannot show
	 * which name produced it, and a switch listing several of these constants as cases would not
	 * compile because the case labels would be duplicates.
	 */
	public static final int attrA = 0;
	public static final int attrA0 = 2;
	public static final int attrB = 1;
	public static final int attrC = 2;
	public static final int attrC0 = 1;
	public static final int attrD = 3;
	public static final int attrE = 4;
	public static final int attrF = 5;
	public static final int attrF0 = 0;
	public static final int attrG0 = 1;
	public static final int attrH = 0;
	public static final int attrH0 = 2;
	public static final int attrI = 1;
	public static final int attrI0 = 3;
	public static final int attrJ = 2;
	public static final int attrK0 = 0;
	public static final int attrL = 0;
	public static final int attrM = 1;
	public static final int attrM0 = 0;
	public static final int attrN0 = 1;
	public static final int attrO = 0;
	public static final int attrO0 = 2;
	public static final int attrP = 1;
	public static final int attrP0 = 3;
	public static final int attrQ = 2;
	public static final int attrQ0 = 5;
	public static final int attrR = 3;
	public static final int attrR0 = 6;
	public static final int attrS = 4;
	public static final int attrS0 = 7;
	public static final int attrT0 = 8;
	public static final int attrU = 0;
	public static final int attrU0 = 9;
	public static final int attrV = 1;
	public static final int attrV0 = 10;
	public static final int attrW = 2;
	public static final int attrW0 = 11;
	public static final int attrX = 3;
	public static final int attrX0 = 12;
	public static final int attrY = 5;
	public static final int attrY0 = 13;
	public static final int attrZ = 6;
	public static final int attrZ0 = 14;
	public static final int attrLowerA0 = 7;
	public static final int attrLowerA1 = 15;
	public static final int attrLowerB = 0;
	public static final int attrLowerB0 = 8;
	public static final int attrLowerB1 = 16;
	public static final int attrLowerC = 1;
	public static final int attrLowerC0 = 10;
	public static final int attrLowerC1 = 17;
	public static final int attrLowerD = 2;
	public static final int attrLowerD0 = 11;
	public static final int attrLowerD1 = 18;
	public static final int attrLowerE = 3;
	public static final int attrLowerE0 = 12;
	public static final int attrLowerE1 = 19;
	public static final int attrLowerF0 = 13;
	public static final int attrLowerF1 = 20;
	public static final int attrLowerG = 0;
	public static final int attrLowerG0 = 14;
	public static final int attrLowerG1 = 21;
	public static final int attrLowerH = 1;
	public static final int attrLowerH0 = 15;
	public static final int attrLowerI = 2;
	public static final int attrLowerI0 = 16;
	public static final int attrLowerJ0 = 17;
	public static final int attrLowerJ1 = 0;
	public static final int attrLowerK = 0;
	public static final int attrLowerK0 = 18;
	public static final int attrLowerL0 = 19;
	public static final int attrLowerM = 0;
	public static final int attrLowerM0 = 20;
	public static final int attrLowerN0 = 22;
	public static final int attrLowerO = 0;
	public static final int attrLowerO0 = 23;
	public static final int attrLowerP = 1;
	/**
	 * attrLowerP0, at 24, is the largest scalar; as a position it is in range only for styleableT,
	 * whose 25 entries run from 0 to 24, since the next longest array, styleableL0, stops at 23.
	 */
	public static final int attrLowerP0 = 24;
	public static final int attrLowerQ = 2;
	public static final int attrLowerR = 3;
	public static final int attrLowerR0 = 1;
	public static final int attrLowerS0 = 2;
	public static final int attrLowerT = 0;
	public static final int attrLowerT0 = 5;
	public static final int attrLowerU0 = 6;
	public static final int attrLowerV = 0;
	public static final int attrLowerV0 = 7;
	public static final int attrLowerW0 = 8;
	public static final int attrLowerX = 0;
	public static final int attrLowerY = 1;
	public static final int attrLowerY0 = 0;
	public static final int attrLowerZ0 = 1;

	/**
	 * Every array below lists distinct values in strictly ascending order; keeping that order when
	 * adding an entry matters for any code that searches these arrays by binary search or depends
	 * on where a value sits.
	 */
	public static final int[] styleableLowerA = new int[] { 2130968762,
			2130968763, 2130968764, 2130968765 };
	public static final int[] styleableLowerF = new int[] { 2130969022,
			2130969024, 2130969995 };
	public static final int[] styleableLowerJ = new int[] { 2130969027 };
	public static final int[] styleableLowerL = new int[] { 2130969550 };
	public static final int[] styleableLowerN = new int[] { 2130968984,
			2130968997, 2130969271, 2130969282 };
	public static final int[] styleableLowerS = new int[] { 2130969324 };
	public static final int[] styleableLowerU = new int[] { 2130969713 };
	public static final int[] styleableLowerW = new int[] { 2130969144,
			2130969238 };
	public static final int[] styleableLowerZ = new int[] { 2130968687,
			2130969841, 2130969842, 2130970242, 2130970243, 2130970244 };
	public static final int[] styleableG = new int[] { 2130968635,
			2130968638, 2130968639 };
	public static final int[] styleableK = new int[] { 2130969274,
			2130969276 };
	/**
	 * The first three values are far below the last two, which is why ascending order puts them at
	 * positions 0 to 2 of this five-entry array.
	 */
	public static final int[] styleableN = new int[] { 16842788,
			16842930, 16843256, 2130969774, 2130970081 };
	/**
	 * At 25 entries this is the longest array; inserting a value anywhere but the end shifts every
	 * later position up by one.
	 */
	public static final int[] styleableT = new int[] { 2130968674,
			2130968992, 2130968993, 2130969058, 2130969153, 2130969179,
			2130969213, 2130969214, 2130969232, 2130969286, 2130969401,
			2130969403, 2130969428, 2130969503, 2130969504, 2130969506,
			2130969643, 2130969644, 2130969777, 2130969809, 2130969851,
			2130969858, 2130969869, 2130970231, 2130970573 };
	public static final int[] styleableLowerQ0 = new int[] { 2130969505,
			2130969816, 2130969817, 2130969856, 2130969867, 2130970525,
			2130970526, 2130970577, 2130970578 };
	public static final int[] styleableLowerX0 = new int[] { 2130970255,
			2130970256, 2130970257 };
	public static final int[] styleableB0 = new int[] { 2130969507,
			2130969508 };
	public static final int[] styleableD0 = new int[] { 2130968693,
			2130969566, 2130969874, 2130970336, 2130970591 };
	public static final int[] styleableE0 = new int[] { 2130969147,
			2130969280, 2130969283, 2130969495 };
	public static final int[] styleableJ0 = new int[] { 2130969781 };
	/**
	 * 24 entries; the ten consecutive values 2130969313 through 2130969322 fill positions 11 to
	 * 20.
	 */
	public static final int[] styleableL0 = new int[] { 2130968986,
			2130968998, 2130969182, 2130969183, 2130969239, 2130969240,
			2130969241, 2130969242, 2130969272, 2130969273, 2130969309,
			2130969313, 2130969314, 2130969315, 2130969316, 2130969317,
			2130969318, 2130969319, 2130969320, 2130969321, 2130969322,
			2130969489, 2130969491, 2130969494 };
	/**
	 * Ten entries, positions 0 to 9, all far below the values of every other array except the
	 * first three of styleableN.
	 */
	public static final int[] styleableLowerH1 = new int[] { 16842908,
			16842909, 16842910, 16842913, 16842919, 16843518,
			16843547, 16843623, 16843624, 16843625 };
	/**
	 * Single-entry arrays such as this one, styleableLowerJ, styleableLowerL, styleableLowerS,
	 * styleableLowerU and styleableJ0 accept only position 0.
	 */
	public static final int[] styleableLowerI1 = new int[] { 2130969429 };
}
