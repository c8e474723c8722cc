/*
 * Holds fixed tables of attribute ids and constants that name positions inside them; nothing here
 * is computed or changed at run time. Each int[] named ATTRS_n lists ids in a fixed order, and
 * each int constant ATTRS_n_INDEX_i equals i, the slot of one id within ATTRS_n. A caller hands an
 * ATTRS_n array to the code that resolves attributes and then reads each result by slot with the
 * matching ATTRS_n_INDEX_i. The order of ids in an array and the values of its position constants
 * must therefore be changed together. The class has no methods, and its only shared state is these
 * static final values.
 */
package app.resources2;

/**
 * Styleable attribute id sets ({@code ATTRS_n}) and the positions of single
 * attributes within them ({@code ATTRS_n_INDEX_i}).
 */
public final class ResourceIds {

	/**
	 * Each position constant is a compile-time constant equal to the number at the end of its
	 * name, so it can also serve as a switch case label. ATTRS_30_INDEX_12 is 12, and ATTRS_30[12]
	 * is 2130968828. A constant is meaningful only with its own set. It must stay below that set's
	 * length, 42 for ATTRS_30. Used on a different ATTRS_n, it reads an unrelated id or throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int ATTRS_30_INDEX_12 = 12;
	/**
	 * ATTRS_35 holds 24 ids, so its valid positions run from 0 to 23, and constants in this block
	 * name each of them. ATTRS_35_INDEX_13 picks the fourteenth id, 2130969761.
	 */
	public static final int ATTRS_35_INDEX_13 = 13;
	/**
	 * The declarations are interleaved across sets rather than grouped by set. Each is an
	 * independent constant, so their order in the file carries no meaning, and moving them changes
	 * nothing. ATTRS_77 has 11 ids, and position 9 holds 2130970655.
	 */
	public static final int ATTRS_77_INDEX_9 = 9;
	/**
	 * ATTRS_117 has 11 ids, and position 3 holds 2130968962. The same id sits at position 10 of
	 * ATTRS_27, so the slot of an id depends on the set being read, never on the id alone.
	 */
	public static final int ATTRS_117_INDEX_3 = 3;
	/**
	 * ATTRS_133 has 74 ids, indices 0 to 73, the longest set that any position constant here
	 * refers to. ATTRS_133_INDEX_1 reads 16842906.
	 */
	public static final int ATTRS_133_INDEX_1 = 1;
	/**
	 * ATTRS_133[53] is 2130970198. Position 52 holds 2130970197 and position 54 holds 2130970199,
	 * so neighbouring constants read neighbouring ids.
	 */
	public static final int ATTRS_133_INDEX_53 = 53;
	public static final int ATTRS_30_INDEX_13 = 13;
	public static final int ATTRS_35_INDEX_14 = 14;
	public static final int ATTRS_77_INDEX_10 = 10;
	public static final int ATTRS_117_INDEX_4 = 4;
	public static final int ATTRS_133_INDEX_2 = 2;
	public static final int ATTRS_133_INDEX_54 = 54;
	public static final int ATTRS_30_INDEX_14 = 14;
	public static final int ATTRS_35_INDEX_15 = 15;
	/**
	 * ATTRS_89 holds five ids, and the constants for positions 0 through 4 in this block cover
	 * every slot. ATTRS_89_INDEX_0 reads 2130970012.
	 */
	public static final int ATTRS_89_INDEX_0 = 0;
	public static final int ATTRS_117_INDEX_5 = 5;
	public static final int ATTRS_133_INDEX_3 = 3;
	public static final int ATTRS_133_INDEX_55 = 55;
	public static final int ATTRS_30_INDEX_15 = 15;
	public static final int ATTRS_35_INDEX_16 = 16;
	/**
	 * ATTRS_78 holds ten ids, and constants for positions 0 through 9 all exist, declared between
	 * here and ATTRS_78_INDEX_9. Index 0 reads 16843191, which is also position 1 of ATTRS_75.
	 */
	public static final int ATTRS_78_INDEX_0 = 0;
	public static final int ATTRS_89_INDEX_1 = 1;
	public static final int ATTRS_117_INDEX_6 = 6;
	public static final int ATTRS_133_INDEX_4 = 4;
	public static final int ATTRS_133_INDEX_56 = 56;
	public static final int ATTRS_30_INDEX_16 = 16;
	public static final int ATTRS_35_INDEX_17 = 17;
	public static final int ATTRS_78_INDEX_1 = 1;
	public static final int ATTRS_89_INDEX_2 = 2;
	public static final int ATTRS_117_INDEX_9 = 9;
	public static final int ATTRS_133_INDEX_5 = 5;
	public static final int ATTRS_133_INDEX_57 = 57;
	public static final int ATTRS_30_INDEX_17 = 17;
	public static final int ATTRS_35_INDEX_18 = 18;
	public static final int ATTRS_78_INDEX_2 = 2;
	public static final int ATTRS_89_INDEX_3 = 3;
	public static final int ATTRS_117_INDEX_10 = 10;
	public static final int ATTRS_133_INDEX_6 = 6;
	public static final int ATTRS_133_INDEX_58 = 58;
	public static final int ATTRS_30_INDEX_18 = 18;
	public static final int ATTRS_35_INDEX_19 = 19;
	public static final int ATTRS_78_INDEX_3 = 3;
	public static final int ATTRS_89_INDEX_4 = 4;
	public static final int ATTRS_133_INDEX_7 = 7;
	public static final int ATTRS_133_INDEX_59 = 59;
	public static final int ATTRS_30_INDEX_19 = 19;
	public static final int ATTRS_35_INDEX_20 = 20;
	public static final int ATTRS_78_INDEX_4 = 4;
	/**
	 * ATTRS_118 has eight ids, and constants name positions 2 to 6. ATTRS_118 and ATTRS_24 begin
	 * with the same five ids, so ATTRS_118_INDEX_3 and ATTRS_24_INDEX_3 both read 2130968696.
	 * Their later slots differ: position 5 is 2130968970 in ATTRS_118 but 2130968726 in ATTRS_24.
	 */
	public static final int ATTRS_118_INDEX_2 = 2;
	public static final int ATTRS_133_INDEX_8 = 8;
	public static final int ATTRS_133_INDEX_60 = 60;
	public static final int ATTRS_30_INDEX_20 = 20;
	public static final int ATTRS_35_INDEX_21 = 21;
	public static final int ATTRS_78_INDEX_5 = 5;
	public static final int ATTRS_118_INDEX_3 = 3;
	public static final int ATTRS_133_INDEX_9 = 9;
	public static final int ATTRS_133_INDEX_61 = 61;
	public static final int ATTRS_30_INDEX_21 = 21;
	public static final int ATTRS_35_INDEX_22 = 22;
	public static final int ATTRS_78_INDEX_6 = 6;
	public static final int ATTRS_118_INDEX_4 = 4;
	public static final int ATTRS_133_INDEX_10 = 10;
	/**
	 * ATTRS_133[64] is 2130970357. Positions 62 and 63 hold 2130970297 and 2130970305, so the
	 * constants jump from 61 straight to 64 while the array stays contiguous.
	 */
	public static final int ATTRS_133_INDEX_64 = 64;
	/**
	 * ATTRS_24 has 24 ids, valid positions 0 to 23. ATTRS_24_INDEX_0 reads 16843039, which also
	 * opens ATTRS_118 and is position 0 of ATTRS_121.
	 */
	public static final int ATTRS_24_INDEX_0 = 0;
	public static final int ATTRS_30_INDEX_22 = 22;
	public static final int ATTRS_35_INDEX_23 = 23;
	public static final int ATTRS_78_INDEX_7 = 7;
	public static final int ATTRS_118_INDEX_5 = 5;
	public static final int ATTRS_133_INDEX_11 = 11;
	public static final int ATTRS_133_INDEX_65 = 65;
	public static final int ATTRS_24_INDEX_1 = 1;
	public static final int ATTRS_30_INDEX_23 = 23;
	/**
	 * ATTRS_74 has seven ids, and constants for positions 0 through 6 cover all of them. Position
	 * 0 reads 16843296.
	 */
	public static final int ATTRS_74_INDEX_0 = 0;
	public static final int ATTRS_78_INDEX_8 = 8;
	public static final int ATTRS_118_INDEX_6 = 6;
	public static final int ATTRS_133_INDEX_12 = 12;
	public static final int ATTRS_133_INDEX_66 = 66;
	public static final int ATTRS_24_INDEX_2 = 2;
	public static final int ATTRS_30_INDEX_24 = 24;
	/**
	 * ATTRS_36 holds two ids, 2130969922 and 2130969923, and both positions have a constant.
	 */
	public static final int ATTRS_36_INDEX_0 = 0;
	public static final int ATTRS_74_INDEX_1 = 1;
	public static final int ATTRS_78_INDEX_9 = 9;
	public static final int ATTRS_133_INDEX_13 = 13;
	public static final int ATTRS_133_INDEX_67 = 67;
	public static final int ATTRS_24_INDEX_3 = 3;
	public static final int ATTRS_30_INDEX_25 = 25;
	public static final int ATTRS_36_INDEX_1 = 1;
	public static final int ATTRS_74_INDEX_2 = 2;
	public static final int ATTRS_133_INDEX_14 = 14;
	public static final int ATTRS_133_INDEX_68 = 68;
	public static final int ATTRS_24_INDEX_4 = 4;
	public static final int ATTRS_30_INDEX_26 = 26;
	public static final int ATTRS_74_INDEX_3 = 3;
	/**
	 * ATTRS_79 has 13 ids. Constants name positions 0 to 7, 11 and 12, and ATTRS_79_INDEX_11 reads
	 * 2130970380. That same id is position 19 of ATTRS_75, which again shows that an id's slot
	 * changes from set to set.
	 */
	public static final int ATTRS_79_INDEX_0 = 0;
	public static final int ATTRS_133_INDEX_15 = 15;
	public static final int ATTRS_133_INDEX_69 = 69;
	public static final int ATTRS_24_INDEX_5 = 5;
	public static final int ATTRS_30_INDEX_27 = 27;
	public static final int ATTRS_74_INDEX_4 = 4;
	public static final int ATTRS_79_INDEX_1 = 1;
	/**
	 * ATTRS_121 has ten ids, and constants for positions 0 through 9 name every slot. Index 6
	 * reads 2130969624, an id that also appears in ATTRS_11, ATTRS_22, ATTRS_47 and ATTRS_48 at
	 * other positions.
	 */
	public static final int ATTRS_121_INDEX_0 = 0;
	public static final int ATTRS_133_INDEX_16 = 16;
	public static final int ATTRS_133_INDEX_70 = 70;
	public static final int ATTRS_24_INDEX_6 = 6;
	public static final int ATTRS_30_INDEX_28 = 28;
	public static final int ATTRS_74_INDEX_5 = 5;
	public static final int ATTRS_79_INDEX_2 = 2;
	public static final int ATTRS_121_INDEX_1 = 1;
	public static final int ATTRS_133_INDEX_17 = 17;
	public static final int ATTRS_133_INDEX_71 = 71;
	public static final int ATTRS_24_INDEX_7 = 7;
	public static final int ATTRS_30_INDEX_29 = 29;
	public static final int ATTRS_74_INDEX_6 = 6;
	public static final int ATTRS_79_INDEX_3 = 3;
	public static final int ATTRS_121_INDEX_2 = 2;
	public static final int ATTRS_133_INDEX_18 = 18;
	public static final int ATTRS_133_INDEX_72 = 72;
	public static final int ATTRS_24_INDEX_8 = 8;
	public static final int ATTRS_30_INDEX_30 = 30;
	public static final int ATTRS_79_INDEX_4 = 4;
	public static final int ATTRS_121_INDEX_3 = 3;
	public static final int ATTRS_133_INDEX_19 = 19;
	public static final int ATTRS_133_INDEX_73 = 73;
	public static final int ATTRS_24_INDEX_9 = 9;
	public static final int ATTRS_30_INDEX_31 = 31;
	/**
	 * ATTRS_75 has 22 ids, indices 0 to 21. Its constants run from 0 to 16 and then cover 19, 20
	 * and 21. ATTRS_75_INDEX_19 reads 2130970380.
	 */
	public static final int ATTRS_75_INDEX_0 = 0;
	public static final int ATTRS_79_INDEX_5 = 5;
	public static final int ATTRS_121_INDEX_4 = 4;
	public static final int ATTRS_133_INDEX_20 = 20;
	public static final int ATTRS_24_INDEX_10 = 10;
	public static final int ATTRS_30_INDEX_32 = 32;
	public static final int ATTRS_75_INDEX_1 = 1;
	public static final int ATTRS_79_INDEX_6 = 6;
	public static final int ATTRS_121_INDEX_5 = 5;
	public static final int ATTRS_133_INDEX_21 = 21;
	/**
	 * ATTRS_134 holds three ids: 16842804, 2130969647 and 2130969648. Constants for 0, 1 and 2
	 * cover them all.
	 */
	public static final int ATTRS_134_INDEX_0 = 0;
	public static final int ATTRS_24_INDEX_11 = 11;
	public static final int ATTRS_30_INDEX_33 = 33;
	public static final int ATTRS_75_INDEX_2 = 2;
	public static final int ATTRS_79_INDEX_7 = 7;
	public static final int ATTRS_121_INDEX_6 = 6;
	public static final int ATTRS_133_INDEX_22 = 22;
	public static final int ATTRS_134_INDEX_1 = 1;
	public static final int ATTRS_24_INDEX_12 = 12;
	public static final int ATTRS_30_INDEX_34 = 34;
	public static final int ATTRS_75_INDEX_3 = 3;
	public static final int ATTRS_79_INDEX_11 = 11;
	public static final int ATTRS_121_INDEX_7 = 7;
	public static final int ATTRS_133_INDEX_23 = 23;
	public static final int ATTRS_134_INDEX_2 = 2;
	public static final int ATTRS_24_INDEX_13 = 13;
	public static final int ATTRS_30_INDEX_35 = 35;
	public static final int ATTRS_75_INDEX_4 = 4;
	public static final int ATTRS_79_INDEX_12 = 12;
	public static final int ATTRS_121_INDEX_8 = 8;
	public static final int ATTRS_133_INDEX_24 = 24;
	public static final int ATTRS_24_INDEX_14 = 14;
	public static final int ATTRS_30_INDEX_36 = 36;
	public static final int ATTRS_75_INDEX_5 = 5;
	public static final int ATTRS_121_INDEX_9 = 9;
	public static final int ATTRS_133_INDEX_25 = 25;
	public static final int ATTRS_24_INDEX_15 = 15;
	public static final int ATTRS_30_INDEX_37 = 37;
	public static final int ATTRS_75_INDEX_6 = 6;
	/**
	 * ATTRS_80 has 11 ids, and constants name positions 0 to 4 and 6 to 10. ATTRS_80_INDEX_10
	 * reads its last id, 2130970623, which is also ATTRS_83[1] and the only element of ATTRS_128.
	 */
	public static final int ATTRS_80_INDEX_0 = 0;
	public static final int ATTRS_133_INDEX_26 = 26;
	public static final int ATTRS_24_INDEX_16 = 16;
	public static final int ATTRS_30_INDEX_39 = 39;
	public static final int ATTRS_75_INDEX_7 = 7;
	public static final int ATTRS_80_INDEX_1 = 1;
	/**
	 * ATTRS_108 holds a single id, 2130970049. That id is also ATTRS_34[1], so ATTRS_108_INDEX_0
	 * and ATTRS_34_INDEX_1 read the same id from different sets.
	 */
	public static final int ATTRS_108_INDEX_0 = 0;
	public static final int ATTRS_133_INDEX_27 = 27;
	public static final int ATTRS_24_INDEX_17 = 17;
	public static final int ATTRS_30_INDEX_40 = 40;
	/**
	 * ATTRS_49 holds 2130968723 and 2130968724. ATTRS_51 holds only 2130968723, so
	 * ATTRS_49_INDEX_0 and ATTRS_51_INDEX_0 read the same id. ATTRS_49_INDEX_1 used on ATTRS_51
	 * would throw ArrayIndexOutOfBoundsException.
	 */
	public static final int ATTRS_49_INDEX_0 = 0;
	public static final int ATTRS_75_INDEX_8 = 8;
	public static final int ATTRS_80_INDEX_2 = 2;
	public static final int ATTRS_133_INDEX_28 = 28;
	public static final int ATTRS_24_INDEX_18 = 18;
	public static final int ATTRS_30_INDEX_41 = 41;
	public static final int ATTRS_49_INDEX_1 = 1;
	public static final int ATTRS_75_INDEX_9 = 9;
	public static final int ATTRS_80_INDEX_3 = 3;
	public static final int ATTRS_133_INDEX_29 = 29;
	public static final int ATTRS_24_INDEX_19 = 19;
	public static final int ATTRS_75_INDEX_10 = 10;
	public static final int ATTRS_80_INDEX_4 = 4;
	public static final int ATTRS_133_INDEX_30 = 30;
	public static final int ATTRS_24_INDEX_20 = 20;
	public static final int ATTRS_75_INDEX_11 = 11;
	public static final int ATTRS_80_INDEX_6 = 6;
	/**
	 * ATTRS_111 has 12 ids, and only position 0 has a constant. It reads 16842948, the same id
	 * that forms the whole of ATTRS_142.
	 */
	public static final int ATTRS_111_INDEX_0 = 0;
	public static final int ATTRS_133_INDEX_31 = 31;
	public static final int ATTRS_24_INDEX_21 = 21;
	public static final int ATTRS_51_INDEX_0 = 0;
	public static final int ATTRS_75_INDEX_12 = 12;
	public static final int ATTRS_80_INDEX_7 = 7;
	public static final int ATTRS_133_INDEX_32 = 32;
	public static final int ATTRS_24_INDEX_23 = 23;
	/**
	 * ATTRS_33 holds two ids, 2130968855 and 2130968858, and both positions have constants.
	 */
	public static final int ATTRS_33_INDEX_0 = 0;
	public static final int ATTRS_75_INDEX_13 = 13;
	public static final int ATTRS_80_INDEX_8 = 8;
	public static final int ATTRS_112_INDEX_0 = 0;
	public static final int ATTRS_133_INDEX_33 = 33;
	public static final int ATTRS_33_INDEX_1 = 1;
	public static final int ATTRS_52_INDEX_0 = 0;
	public static final int ATTRS_75_INDEX_14 = 14;
	public static final int ATTRS_80_INDEX_9 = 9;
	public static final int ATTRS_133_INDEX_34 = 34;
	public static final int ATTRS_52_INDEX_1 = 1;
	public static final int ATTRS_75_INDEX_15 = 15;
	public static final int ATTRS_80_INDEX_10 = 10;
	/**
	 * ATTRS_113 has one id, 2130968730, so its single valid index is 0.
	 */
	public static final int ATTRS_113_INDEX_0 = 0;
	public static final int ATTRS_133_INDEX_35 = 35;
	public static final int ATTRS_34_INDEX_0 = 0;
	public static final int ATTRS_75_INDEX_16 = 16;
	/**
	 * ATTRS_131 has 16 ids. Constants name positions 0 to 10, 12 and 14. ATTRS_131_INDEX_12 reads
	 * 2130969750 and ATTRS_131_INDEX_14 reads 2130970474, and both ids also appear inside
	 * ATTRS_18.
	 */
	public static final int ATTRS_131_INDEX_0 = 0;
	public static final int ATTRS_133_INDEX_36 = 36;
	/**
	 * The only constant for ATTRS_27 is position 3, which reads 2130968792 out of that set's 13
	 * ids.
	 */
	public static final int ATTRS_27_INDEX_3 = 3;
	public static final int ATTRS_34_INDEX_1 = 1;
	public static final int ATTRS_75_INDEX_19 = 19;
	public static final int ATTRS_131_INDEX_1 = 1;
	public static final int ATTRS_133_INDEX_37 = 37;
	/**
	 * ATTRS_11 has nine ids, and constants for 0 through 8 cover it completely. ATTRS_11_INDEX_3
	 * reads 2130969624, while the same id is at position 0 of ATTRS_47 and position 2 of ATTRS_22.
	 */
	public static final int ATTRS_11_INDEX_0 = 0;
	public static final int ATTRS_34_INDEX_2 = 2;
	public static final int ATTRS_75_INDEX_20 = 20;
	public static final int ATTRS_131_INDEX_2 = 2;
	public static final int ATTRS_133_INDEX_38 = 38;
	public static final int ATTRS_11_INDEX_1 = 1;
	/**
	 * ATTRS_28 has one id, 2130968799, so only index 0 is valid.
	 */
	public static final int ATTRS_28_INDEX_0 = 0;
	/**
	 * ATTRS_55 holds 16843017, 16843264 and 2130969764, and constants name all three slots.
	 */
	public static final int ATTRS_55_INDEX_0 = 0;
	public static final int ATTRS_75_INDEX_21 = 21;
	public static final int ATTRS_83_INDEX_0 = 0;
	/**
	 * ATTRS_116 has ten ids, and constants for 0 through 9 cover every slot. ATTRS_116_INDEX_5
	 * reads 2130968979, because the array skips 2130968978 between positions 4 and 5.
	 */
	public static final int ATTRS_116_INDEX_0 = 0;
	public static final int ATTRS_131_INDEX_3 = 3;
	public static final int ATTRS_133_INDEX_39 = 39;
	public static final int ATTRS_11_INDEX_2 = 2;
	public static final int ATTRS_35_INDEX_0 = 0;
	public static final int ATTRS_55_INDEX_1 = 1;
	public static final int ATTRS_83_INDEX_1 = 1;
	public static final int ATTRS_116_INDEX_1 = 1;
	public static final int ATTRS_131_INDEX_4 = 4;
	public static final int ATTRS_133_INDEX_40 = 40;
	public static final int ATTRS_11_INDEX_3 = 3;
	public static final int ATTRS_35_INDEX_1 = 1;
	public static final int ATTRS_55_INDEX_2 = 2;
	/**
	 * ATTRS_76 holds four ids, 16842766, 2130968808, 2130970295 and 2130970333, with a constant
	 * for each position.
	 */
	public static final int ATTRS_76_INDEX_0 = 0;
	public static final int ATTRS_116_INDEX_2 = 2;
	public static final int ATTRS_131_INDEX_5 = 5;
	public static final int ATTRS_133_INDEX_41 = 41;
	public static final int ATTRS_11_INDEX_4 = 4;
	public static final int ATTRS_30_INDEX_0 = 0;
	public static final int ATTRS_35_INDEX_2 = 2;
	public static final int ATTRS_76_INDEX_1 = 1;
	/**
	 * ATTRS_84 is exactly the pair 2130970297, 2130970305. That pair appears side by side in many
	 * larger sets at different offsets: positions 37 and 38 of ATTRS_30, 17 and 18 of ATTRS_75,
	 * and 6 and 7 of ATTRS_118.
	 */
	public static final int ATTRS_84_INDEX_0 = 0;
	public static final int ATTRS_116_INDEX_3 = 3;
	public static final int ATTRS_131_INDEX_6 = 6;
	public static final int ATTRS_133_INDEX_42 = 42;
	public static final int ATTRS_11_INDEX_5 = 5;
	public static final int ATTRS_30_INDEX_1 = 1;
	public static final int ATTRS_35_INDEX_3 = 3;
	public static final int ATTRS_76_INDEX_2 = 2;
	public static final int ATTRS_84_INDEX_1 = 1;
	public static final int ATTRS_116_INDEX_4 = 4;
	public static final int ATTRS_131_INDEX_7 = 7;
	public static final int ATTRS_133_INDEX_43 = 43;
	public static final int ATTRS_11_INDEX_6 = 6;
	public static final int ATTRS_30_INDEX_3 = 3;
	public static final int ATTRS_35_INDEX_4 = 4;
	public static final int ATTRS_76_INDEX_3 = 3;
	public static final int ATTRS_116_INDEX_5 = 5;
	public static final int ATTRS_131_INDEX_8 = 8;
	public static final int ATTRS_133_INDEX_44 = 44;
	public static final int ATTRS_11_INDEX_7 = 7;
	public static final int ATTRS_30_INDEX_4 = 4;
	public static final int ATTRS_35_INDEX_5 = 5;
	public static final int ATTRS_116_INDEX_6 = 6;
	public static final int ATTRS_131_INDEX_9 = 9;
	public static final int ATTRS_133_INDEX_45 = 45;
	public static final int ATTRS_11_INDEX_8 = 8;
	public static final int ATTRS_30_INDEX_5 = 5;
	public static final int ATTRS_35_INDEX_6 = 6;
	public static final int ATTRS_77_INDEX_1 = 1;
	/**
	 * ATTRS_86 and ATTRS_87 differ only at position 0 (16843958 versus 16842804). Their INDEX_1
	 * and INDEX_2 constants therefore read the same ids, 16844159 and 2130969987, in both sets.
	 */
	public static final int ATTRS_86_INDEX_0 = 0;
	public static final int ATTRS_116_INDEX_7 = 7;
	public static final int ATTRS_131_INDEX_10 = 10;
	public static final int ATTRS_133_INDEX_46 = 46;
	public static final int ATTRS_30_INDEX_6 = 6;
	public static final int ATTRS_35_INDEX_7 = 7;
	public static final int ATTRS_77_INDEX_2 = 2;
	public static final int ATTRS_86_INDEX_1 = 1;
	public static final int ATTRS_116_INDEX_8 = 8;
	public static final int ATTRS_131_INDEX_12 = 12;
	public static final int ATTRS_133_INDEX_47 = 47;
	public static final int ATTRS_30_INDEX_7 = 7;
	public static final int ATTRS_35_INDEX_8 = 8;
	/**
	 * ATTRS_61 has eight ids, and constants name positions 3, 4 and 5. Those positions read
	 * 2130970180, 2130970182 and 2130970183.
	 */
	public static final int ATTRS_61_INDEX_3 = 3;
	public static final int ATTRS_77_INDEX_3 = 3;
	public static final int ATTRS_86_INDEX_2 = 2;
	public static final int ATTRS_116_INDEX_9 = 9;
	public static final int ATTRS_131_INDEX_14 = 14;
	public static final int ATTRS_133_INDEX_48 = 48;
	/**
	 * ATTRS_13 holds 2130969980, 2130969981 and 2130969982, and all three positions have
	 * constants.
	 */
	public static final int ATTRS_13_INDEX_0 = 0;
	public static final int ATTRS_30_INDEX_8 = 8;
	public static final int ATTRS_35_INDEX_9 = 9;
	public static final int ATTRS_61_INDEX_4 = 4;
	public static final int ATTRS_77_INDEX_4 = 4;
	public static final int ATTRS_133_INDEX_49 = 49;
	public static final int ATTRS_13_INDEX_1 = 1;
	public static final int ATTRS_30_INDEX_9 = 9;
	public static final int ATTRS_35_INDEX_10 = 10;
	public static final int ATTRS_61_INDEX_5 = 5;
	public static final int ATTRS_77_INDEX_5 = 5;
	public static final int ATTRS_87_INDEX_0 = 0;
	public static final int ATTRS_117_INDEX_0 = 0;
	/**
	 * ATTRS_132 has one id, 2130970518.
	 */
	public static final int ATTRS_132_INDEX_0 = 0;
	public static final int ATTRS_133_INDEX_50 = 50;
	public static final int ATTRS_13_INDEX_2 = 2;
	public static final int ATTRS_30_INDEX_10 = 10;
	public static final int ATTRS_35_INDEX_11 = 11;
	public static final int ATTRS_77_INDEX_7 = 7;
	public static final int ATTRS_87_INDEX_1 = 1;
	public static final int ATTRS_117_INDEX_1 = 1;
	public static final int ATTRS_133_INDEX_51 = 51;
	public static final int ATTRS_30_INDEX_11 = 11;
	public static final int ATTRS_35_INDEX_12 = 12;
	public static final int ATTRS_77_INDEX_8 = 8;
	public static final int ATTRS_87_INDEX_2 = 2;
	public static final int ATTRS_117_INDEX_2 = 2;
	/**
	 * ATTRS_133_INDEX_0 reads 16842766, which also opens ATTRS_50, ATTRS_76, ATTRS_90 and
	 * ATTRS_119.
	 */
	public static final int ATTRS_133_INDEX_0 = 0;
	public static final int ATTRS_133_INDEX_52 = 52;

	/**
	 * The arrays are shared public instances. final fixes only the field reference, so every
	 * reader sees the same elements, and a caller that writes into one changes it for all others.
	 * Treat them as read-only. ATTRS_1 holds 29 ids in ascending numeric order, and no position
	 * constant refers to it, so any reads from it use raw indices.
	 */
	public static final int[] ATTRS_1 = {
		2130968686, 2130968694, 2130968695, 2130968951, 2130968952, 2130968953,
		2130968954, 2130968955, 2130968956, 2130969533, 2130969570, 2130969571,
		2130969624, 2130969786, 2130969794, 2130969800, 2130969801, 2130969805,
		2130969825, 2130969883, 2130970011, 2130970146, 2130970219, 2130970240,
		2130970241, 2130970388, 2130970394, 2130970559, 2130970575
	};

	/**
	 * ATTRS_2 is the one-id set {16842931}. The same id opens ATTRS_44, ATTRS_69 and ATTRS_102.
	 */
	public static final int[] ATTRS_2 = {
		16842931
	};

	public static final int[] ATTRS_3 = {
		16843071
	};

	/**
	 * ATTRS_4 has length 0. Loops over it run zero times, and any index into it throws
	 * ArrayIndexOutOfBoundsException. No position constant refers to it.
	 */
	public static final int[] ATTRS_4 = {
	};

	public static final int[] ATTRS_5 = {
		2130968686, 2130968694, 2130968866, 2130969786, 2130970394, 2130970575
	};

	/**
	 * ATTRS_6 holds two ids, 2130969664 and 2130969831.
	 */
	public static final int[] ATTRS_6 = {
		2130969664, 2130969831
	};

	public static final int[] ATTRS_7 = {
		16842994, 2130968777, 2130968780, 2130969996, 2130969997, 2130970142,
		2130970321, 2130970330
	};

	/**
	 * ATTRS_8 and ATTRS_124 hold the same six ids in the same order but are distinct arrays. ==
	 * between them is false while Arrays.equals is true, and writing to one leaves the other
	 * unchanged.
	 */
	public static final int[] ATTRS_8 = {
		16843036, 16843156, 16843157, 16843158, 16843532, 16843533
	};

	public static final int[] ATTRS_9 = {
		16842960, 16843161
	};

	/**
	 * ATTRS_10 starts with 16843161, which is also ATTRS_9[1] and the only id in ATTRS_125.
	 */
	public static final int[] ATTRS_10 = {
		16843161, 16843849, 16843850, 16843851
	};

	/**
	 * Reading this set with its constants: ATTRS_11[ATTRS_11_INDEX_0] is 16842964 and
	 * ATTRS_11[ATTRS_11_INDEX_8] is 2130970377, its last id.
	 */
	public static final int[] ATTRS_11 = {
		16842964, 16843919, 16844096, 2130969624, 2130969667, 2130969983,
		2130969984, 2130969985, 2130970377
	};

	public static final int[] ATTRS_12 = {
		2130970368, 2130970369, 2130970373, 2130970374
	};

	public static final int[] ATTRS_13 = {
		2130969980, 2130969981, 2130969982
	};

	/**
	 * ATTRS_14, like ATTRS_4, is empty, so its length is 0 and every index is out of range.
	 */
	public static final int[] ATTRS_14 = {
	};

	public static final int[] ATTRS_15 = {
		16843033, 2130970354, 2130970555, 2130970557
	};

	public static final int[] ATTRS_16 = {
		16843074, 2130970549, 2130970550, 2130970551
	};

	public static final int[] ATTRS_17 = {
		16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
	};

	public static final int[] ATTRS_18 = {
		16842804, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683,
		2130969599, 2130969601, 2130969602, 2130969604, 2130969606, 2130969607,
		2130969608, 2130969609, 2130969628, 2130969712, 2130969750, 2130969759,
		2130969912, 2130969987, 2130970474, 2130970523
	};

	/**
	 * No position constant refers to ATTRS_19, so code reading it must use raw positions. The ids
	 * run in ascending order, from 16842839 to 2130970649.
	 */
	public static final int[] ATTRS_19 = {
		16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
		2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
		2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
		2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
		2130968609, 2130968610, 2130968617, 2130968621, 2130968622, 2130968623, 2130968624, 2130968677,
		2130968739, 2130968766, 2130968768, 2130968769, 2130968770, 2130968772, 2130968781, 2130968782,
		2130968806, 2130968820, 2130968882, 2130968883, 2130968884, 2130968886, 2130968887, 2130968888,
		2130968889, 2130968914, 2130968916, 2130968937, 2130968968, 2130969558, 2130969563, 2130969564,
		2130969575, 2130969582, 2130969614, 2130969615, 2130969619, 2130969620, 2130969622, 2130969800,
		2130969823, 2130969991, 2130969992, 2130969993, 2130969994, 2130969998, 2130969999, 2130970000,
		2130970001, 2130970002, 2130970003, 2130970004, 2130970005, 2130970006, 2130970190, 2130970194,
		2130970195, 2130970218, 2130970220, 2130970249, 2130970252, 2130970253, 2130970254, 2130970283,
		2130970288, 2130970291, 2130970292, 2130970346, 2130970348, 2130970437, 2130970497, 2130970499,
		2130970500, 2130970501, 2130970503, 2130970504, 2130970505, 2130970506, 2130970512, 2130970513,
		2130970582, 2130970583, 2130970585, 2130970586, 2130970629, 2130970639, 2130970640, 2130970641,
		2130970643, 2130970644, 2130970645, 2130970646, 2130970647, 2130970648, 2130970649
	};

	public static final int[] ATTRS_20 = {
		2130968676, 2130968687, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968704,
		2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712,
		2130968713, 2130968714, 2130969802, 2130969803, 2130969911, 2130970071, 2130970077, 2130970156,
		2130970160, 2130970627, 2130970628
	};

	public static final int[] ATTRS_21 = {
		16843065, 2130969791, 2130969826, 2130970091, 2130970311, 2130970313, 2130970597, 2130970600,
		2130970605
	};

	public static final int[] ATTRS_22 = {
		2130968619, 2130968696, 2130969624, 2130969685, 2130969686, 2130969687, 2130969688, 2130969691,
		2130969692, 2130969693, 2130969795, 2130970086, 2130970145, 2130970180, 2130970182, 2130970183,
		2130970264
	};

	public static final int[] ATTRS_23 = {
		16843072, 2130968943, 2130969877, 2130970297, 2130970305
	};

	/**
	 * ATTRS_24 has position constants for 0 to 21 and 23. ATTRS_24[23] is 2130970310, and position
	 * 22 holds 2130970305.
	 */
	public static final int[] ATTRS_24 = {
		16843039, 16843040, 16843840, 2130968696, 2130968725, 2130968726, 2130968727, 2130968728,
		2130968729, 2130968731, 2130968732, 2130968733, 2130968734, 2130969770, 2130970018, 2130970019,
		2130970020, 2130970180, 2130970182, 2130970183, 2130970188, 2130970297, 2130970305, 2130970310
	};

	public static final int[] ATTRS_25 = {
		2130968628
	};

	public static final int[] ATTRS_26 = {
		2130970247, 2130970308
	};

	public static final int[] ATTRS_27 = {
		16843071, 16843072, 2130968791, 2130968792, 2130968793, 2130968795, 2130968796, 2130968797,
		2130968959, 2130968960, 2130968962, 2130968963, 2130968965
	};

	public static final int[] ATTRS_28 = {
		2130968799
	};

	public static final int[] ATTRS_29 = {
		16843016, 2130968803, 2130968804, 2130968805
	};

	/**
	 * ATTRS_30 has 42 ids. ATTRS_30_INDEX_0 reads 16842804 and ATTRS_30_INDEX_41 reads the last
	 * id, 2130970524. Position 37 holds 2130970297 and position 38 holds 2130970305, the pair that
	 * makes up ATTRS_84.
	 */
	public static final int[] ATTRS_30 = {
		16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968811, 2130968812,
		2130968816, 2130968817, 2130968827, 2130968828, 2130968829, 2130968831, 2130968832, 2130968833,
		2130968834, 2130968835, 2130968836, 2130968837, 2130968842, 2130968843, 2130968844, 2130968846,
		2130968859, 2130968860, 2130968861, 2130968862, 2130968863, 2130968864, 2130968865, 2130969649,
		2130969792, 2130969806, 2130969812, 2130970269, 2130970297, 2130970305, 2130970316, 2130970514,
		2130970524
	};

	public static final int[] ATTRS_31 = {
		2130968809, 2130968838, 2130968839, 2130968840, 2130970295, 2130970331, 2130970333
	};

	public static final int[] ATTRS_32 = {
		2130969827, 2130969829, 2130969830
	};

	public static final int[] ATTRS_33 = {
		2130968855, 2130968858
	};

	public static final int[] ATTRS_34 = {
		2130968856, 2130970049, 2130970296
	};

	/**
	 * All 24 positions of ATTRS_35 have constants, declared in scattered order across the block
	 * above. For example, index 0 reads 2130968873 and index 23 reads 2130970580.
	 */
	public static final int[] ATTRS_35 = {
		2130968873, 2130968874, 2130968875, 2130968966, 2130969669, 2130969670, 2130969671, 2130969672,
		2130969673, 2130969674, 2130969675, 2130969676, 2130969684, 2130969761, 2130970076, 2130970273,
		2130970275, 2130970378, 2130970559, 2130970562, 2130970563, 2130970570, 2130970574, 2130970580
	};

	public static final int[] ATTRS_36 = {
		2130969922, 2130969923
	};

	public static final int[] ATTRS_37 = {
		16843173, 16843551, 16844359, 2130968629, 2130969907
	};

	public static final int[] ATTRS_38 = {
		16843015, 2130968773, 2130968786, 2130968787
	};

	/**
	 * ATTRS_39, ATTRS_40, ATTRS_42 and ATTRS_67 share long identical runs of ids, but their
	 * offsets differ. 2130968663 sits at position 27 here and at position 29 in ATTRS_42, because
	 * ATTRS_42 adds 16843189 and 16843190 after 16843072. A raw index valid for one of these sets
	 * is therefore not valid for another.
	 */
	public static final int[] ATTRS_39 = {
		16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
		16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
		16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968663, 2130968719,
		2130968720, 2130968721, 2130968801, 2130968947, 2130969598, 2130969729, 2130969730, 2130969731,
		2130969732, 2130969733, 2130969734, 2130969735, 2130969736, 2130969737, 2130969738, 2130969739,
		2130969740, 2130969741, 2130969743, 2130969744, 2130969745, 2130969746, 2130969747, 2130969924,
		2130969925, 2130969926, 2130969927, 2130969928, 2130969929, 2130969930, 2130969931, 2130969932,
		2130969933, 2130969934, 2130969935, 2130969936, 2130969937, 2130969938, 2130969939, 2130969940,
		2130969941, 2130969942, 2130969943, 2130969944, 2130969945, 2130969946, 2130969947, 2130969948,
		2130969949, 2130969950, 2130969951, 2130969952, 2130969953, 2130969954, 2130969955, 2130969956,
		2130969957, 2130969958, 2130969959, 2130969960, 2130969961, 2130969962, 2130969963, 2130969964,
		2130969965, 2130969967, 2130969968, 2130969969, 2130969970, 2130969971, 2130969972, 2130969973,
		2130969974, 2130970136, 2130970137, 2130970201, 2130970211, 2130970609, 2130970611, 2130970630
	};

	/**
	 * ATTRS_40 begins with 16842948 as ATTRS_39 does. From its second id onward, however, it holds
	 * 16842965 to 16842969 where ATTRS_39 holds 16842960, so positions diverge almost at once.
	 */
	public static final int[] ATTRS_40 = {
		16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040,
		16843071, 16843072, 16843699, 16843700, 16843840, 2130968719, 2130968720, 2130968721, 2130968801,
		2130968944, 2130968947, 2130969729, 2130969730, 2130969731, 2130969732, 2130969733, 2130969734,
		2130969735, 2130969736, 2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969743,
		2130969744, 2130969745, 2130969746, 2130969747, 2130969916, 2130969924, 2130969925, 2130969926,
		2130969927, 2130969928, 2130969929, 2130969930, 2130969931, 2130969932, 2130969933, 2130969934,
		2130969935, 2130969936, 2130969937, 2130969938, 2130969939, 2130969940, 2130969941, 2130969942,
		2130969943, 2130969944, 2130969945, 2130969946, 2130969947, 2130969948, 2130969949, 2130969950,
		2130969951, 2130969952, 2130969953, 2130969954, 2130969955, 2130969956, 2130969957, 2130969958,
		2130969959, 2130969960, 2130969961, 2130969962, 2130969963, 2130969964, 2130969965, 2130969967,
		2130969968, 2130969969, 2130969970, 2130969971, 2130969972, 2130969973, 2130969974, 2130969978
	};

	public static final int[] ATTRS_41 = {
		2130968949, 2130970216
	};

	/**
	 * ATTRS_42 ends at 2130970611, whereas ATTRS_39 ends at 2130970630 after the same 2130970609,
	 * 2130970611 pair.
	 */
	public static final int[] ATTRS_42 = {
		16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
		16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
		16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
		2130968663, 2130968719, 2130968720, 2130968721, 2130968801, 2130968947, 2130969555, 2130969598,
		2130969729, 2130969730, 2130969731, 2130969732, 2130969733, 2130969734, 2130969735, 2130969736,
		2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969743, 2130969744, 2130969745,
		2130969746, 2130969747, 2130969924, 2130969925, 2130969926, 2130969927, 2130969928, 2130969929,
		2130969930, 2130969931, 2130969932, 2130969933, 2130969934, 2130969935, 2130969936, 2130969937,
		2130969938, 2130969939, 2130969940, 2130969941, 2130969942, 2130969943, 2130969944, 2130969945,
		2130969946, 2130969947, 2130969948, 2130969949, 2130969950, 2130969951, 2130969952, 2130969953,
		2130969954, 2130969955, 2130969956, 2130969957, 2130969958, 2130969959, 2130969960, 2130969961,
		2130969962, 2130969963, 2130969964, 2130969965, 2130969967, 2130969968, 2130969969, 2130969970,
		2130969971, 2130969972, 2130969973, 2130969974, 2130970136, 2130970137, 2130970201, 2130970211,
		2130970609, 2130970611
	};

	public static final int[] ATTRS_43 = {
		2130969906, 2130970376
	};

	public static final int[] ATTRS_44 = {
		16842931, 2130969919, 2130969920, 2130969921, 2130969966, 2130969976, 2130969977
	};

	public static final int[] ATTRS_45 = {
		2130968675, 2130969526, 2130969527, 2130969528, 2130969530, 2130969531, 2130969532, 2130969534,
		2130969535
	};

	public static final int[] ATTRS_46 = {
		2130968672, 2130968673, 2130968717, 2130968881, 2130969605, 2130969769, 2130970345, 2130970533
	};

	public static final int[] ATTRS_47 = {
		2130969624
	};

	public static final int[] ATTRS_48 = {
		2130968870, 2130969624, 2130969677, 2130969678, 2130969792, 2130970316, 2130970323
	};

	public static final int[] ATTRS_49 = {
		2130968723, 2130968724
	};

	/**
	 * ATTRS_50 has 17 ids, beginning with 16842766, and no position constant refers to it.
	 */
	public static final int[] ATTRS_50 = {
		16842766, 2130968696, 2130968697, 2130968735, 2130969624, 2130969649, 2130969694, 2130969703,
		2130969792, 2130969804, 2130970075, 2130970238, 2130970269, 2130970297, 2130970305, 2130970316,
		2130970621
	};

	public static final int[] ATTRS_51 = {
		2130968723
	};

	public static final int[] ATTRS_52 = {
		2130969894, 2130969988
	};

	public static final int[] ATTRS_53 = {
		2130969751, 2130969752, 2130969753, 2130969754, 2130969755, 2130969756, 2130969757
	};

	public static final int[] ATTRS_54 = {
		16844082, 16844083, 16844095, 16844143, 16844144, 2130969749, 2130969758, 2130969759, 2130969760,
		2130970616
	};

	public static final int[] ATTRS_55 = {
		16843017, 16843264, 2130969764
	};

	/**
	 * ATTRS_56 is {16842755, 16842960, 16842961}, and ATTRS_57 drops the middle id. 16842961 is
	 * therefore index 2 here and index 1 in ATTRS_57.
	 */
	public static final int[] ATTRS_56 = {
		16842755, 16842960, 16842961
	};

	public static final int[] ATTRS_57 = {
		16842755, 16842961
	};

	public static final int[] ATTRS_58 = {
		16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
	};

	public static final int[] ATTRS_59 = {
		16843173, 16844052
	};

	public static final int[] ATTRS_60 = {
		2130968631, 2130968761, 2130968967, 2130969521, 2130970178, 2130970270, 2130970271, 2130970272,
		2130970632
	};

	public static final int[] ATTRS_61 = {
		2130970018, 2130970019, 2130970020, 2130970180, 2130970182, 2130970183, 2130970186, 2130970188
	};

	/**
	 * ATTRS_62 has 18 ids. Its positions 1 through 11 hold exactly the eleven ids of ATTRS_137 in
	 * the same order, so ATTRS_137[i] equals ATTRS_62[i + 1] for i from 0 to 10.
	 */
	public static final int[] ATTRS_62 = {
		16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
		16843560, 16843770, 16843840, 2130969525, 2130969766, 2130970136, 2130970138, 2130970609, 2130970611
	};

	/**
	 * ATTRS_63 and ATTRS_65 each hold 20 ids and agree on positions 0 to 15. From position 16 they
	 * differ: here 2130970634 is at 16 and 2130970637 closes the set, while ATTRS_65 puts
	 * 2130970633 at 16 and 2130970634 at 17.
	 */
	public static final int[] ATTRS_63 = {
		16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
		16843840, 2130969525, 2130969766, 2130970136, 2130970138, 2130970609, 2130970611, 2130970634,
		2130970635, 2130970636, 2130970637
	};

	public static final int[] ATTRS_64 = {
		2130969525, 2130969598, 2130969766, 2130969904, 2130970138, 2130970201, 2130970203, 2130970206,
		2130970207, 2130970208, 2130970334, 2130970609
	};

	/**
	 * ATTRS_65 ends at 2130970636; see the comparison with ATTRS_63 above.
	 */
	public static final int[] ATTRS_65 = {
		16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
		16843840, 2130969525, 2130969766, 2130970136, 2130970138, 2130970609, 2130970611, 2130970633,
		2130970634, 2130970635, 2130970636
	};

	public static final int[] ATTRS_66 = {
		2130969766, 2130970138, 2130970139, 2130970140, 2130970162, 2130970164, 2130970165, 2130970613,
		2130970614, 2130970615
	};

	public static final int[] ATTRS_67 = {
		16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
		2130968719, 2130968720, 2130968721, 2130968801, 2130968947, 2130969924, 2130969925, 2130969926,
		2130969927, 2130969928, 2130969929, 2130969930, 2130969931, 2130969932, 2130969933, 2130969934,
		2130969935, 2130969936, 2130969937, 2130969938, 2130969939, 2130969940, 2130969941, 2130969942,
		2130969943, 2130969944, 2130969945, 2130969946, 2130969947, 2130969948, 2130969949, 2130969950,
		2130969951, 2130969952, 2130969953, 2130969954, 2130969956, 2130969957, 2130969958, 2130969959,
		2130969960, 2130969961, 2130969962, 2130969963, 2130969964, 2130969965, 2130969967, 2130969968,
		2130969969, 2130969970, 2130969971, 2130969972, 2130969973, 2130969974, 2130970073, 2130970083,
		2130970090, 2130970096
	};

	public static final int[] ATTRS_68 = {
		16842927, 16842948, 16843046, 16843047, 16843048, 2130969571, 2130969578, 2130970084, 2130970314
	};

	public static final int[] ATTRS_69 = {
		16842931, 16842996, 16842997, 16843137
	};

	public static final int[] ATTRS_70 = {
		2130969824, 2130969828
	};

	public static final int[] ATTRS_71 = {
		16843436, 16843437
	};

	public static final int[] ATTRS_72 = {
		2130968688, 2130968689, 2130968690, 2130968691, 2130968696
	};

	public static final int[] ATTRS_73 = {
		2130970021, 2130970022, 2130970023, 2130970024, 2130970025, 2130970026
	};

	public static final int[] ATTRS_74 = {
		16843296, 16843916, 2130969613, 2130970326, 2130970327, 2130970328, 2130970329
	};

	public static final int[] ATTRS_75 = {
		16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968696, 2130968697, 2130968978,
		2130969624, 2130969805, 2130969807, 2130969808, 2130969810, 2130969813, 2130969814, 2130970269,
		2130970297, 2130970305, 2130970380, 2130970381, 2130970579
	};

	/**
	 * ATTRS_76 shares 2130970295 and 2130970333 with ATTRS_31. There they are separated by
	 * 2130970331, so those two ids sit at positions 4 and 6 of ATTRS_31.
	 */
	public static final int[] ATTRS_76 = {
		16842766, 2130968808, 2130970295, 2130970333
	};

	public static final int[] ATTRS_77 = {
		16843277, 2130968696, 2130969537, 2130969540, 2130969541, 2130969542, 2130970153, 2130970251,
		2130970654, 2130970655, 2130970656
	};

	public static final int[] ATTRS_78 = {
		16843191, 16843192, 16843193, 16843194, 2130969875, 2130969887, 2130969888, 2130969895,
		2130969896, 2130969901
	};

	public static final int[] ATTRS_79 = {
		16843237, 2130968794, 2130968811, 2130968813, 2130968814, 2130968815, 2130968816, 2130970269,
		2130970297, 2130970305, 2130970370, 2130970380, 2130970381
	};

	public static final int[] ATTRS_80 = {
		16843015, 2130968773, 2130968776, 2130968778, 2130968779, 2130968786, 2130968800, 2130968818,
		2130969653, 2130969660, 2130970623
	};

	public static final int[] ATTRS_81 = {
		2130970371, 2130970372
	};

	public static final int[] ATTRS_82 = {
		2130969572, 2130969576, 2130969577, 2130969581, 2130969913
	};

	public static final int[] ATTRS_83 = {
		2130968786, 2130970623
	};

	/**
	 * ATTRS_84 holds 2130970297 and 2130970305, and both positions have constants.
	 */
	public static final int[] ATTRS_84 = {
		2130970297, 2130970305
	};

	public static final int[] ATTRS_85 = {
		2130970536, 2130970537, 2130970538, 2130970539, 2130970601, 2130970602, 2130970603
	};

	public static final int[] ATTRS_86 = {
		16843958, 16844159, 2130969987
	};

	public static final int[] ATTRS_87 = {
		16842804, 16844159, 2130969987
	};

	public static final int[] ATTRS_88 = {
		2130968696, 2130968857, 2130969905
	};

	public static final int[] ATTRS_89 = {
		2130970012, 2130970014, 2130970145, 2130970389, 2130970561
	};

	public static final int[] ATTRS_90 = {
		16842766, 16842960, 16843156, 16843230, 16843231, 16843232
	};

	/**
	 * ATTRS_91 starts with 16842754, which also opens ATTRS_129. It holds 16842766 at position 1
	 * rather than 0.
	 */
	public static final int[] ATTRS_91 = {
		16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
		16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968614, 2130968630, 2130968950,
		2130969813, 2130969814, 2130970159, 2130970312, 2130970588
	};

	public static final int[] ATTRS_92 = {
		16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130970235, 2130970382
	};

	public static final int[] ATTRS_93 = {
		2130970097, 2130970098, 2130970099, 2130970100, 2130970101, 2130970102
	};

	public static final int[] ATTRS_94 = {
		2130968663, 2130969598, 2130970135, 2130970137, 2130970201, 2130970609
	};

	public static final int[] ATTRS_95 = {
		2130970163, 2130970166
	};

	public static final int[] ATTRS_96 = {
		2130968670, 2130969522, 2130969916, 2130970104, 2130970136, 2130970317
	};

	public static final int[] ATTRS_97 = {
		2130969543, 2130969917
	};

	public static final int[] ATTRS_98 = {
		2130970471, 2130970472, 2130970473
	};

	public static final int[] ATTRS_99 = {
		16843093, 16843097, 16843173, 2130970017, 2130970297
	};

	public static final int[] ATTRS_100 = {
		2130968615, 2130968696, 2130969624, 2130969872, 2130969873, 2130969879, 2130969880, 2130969884,
		2130969885, 2130969886, 2130969898, 2130969899, 2130969900, 2130969901, 2130969910, 2130970085
	};

	public static final int[] ATTRS_101 = {
		2130969783, 2130969882, 2130970087, 2130970180, 2130970186, 2130970188, 2130970297, 2130970305
	};

	public static final int[] ATTRS_102 = {
		16842931, 16842964, 16842973, 16843039, 2130968745, 2130969576, 2130969577, 2130969611,
		2130969624, 2130969783, 2130969873, 2130969876, 2130969878, 2130969879, 2130969880, 2130969881,
		2130969886, 2130969887, 2130969888, 2130969889, 2130969890, 2130969891, 2130969892, 2130969893,
		2130969897, 2130969899, 2130969901, 2130969902, 2130970085, 2130970297, 2130970305, 2130970383,
		2130970384, 2130970385, 2130970386, 2130970589
	};

	public static final int[] ATTRS_103 = {
		2130968853, 2130970470
	};

	public static final int[] ATTRS_104 = {
		2130969593, 2130969594, 2130969595, 2130969986, 2130970068, 2130970082, 2130970141, 2130970151,
		2130970167, 2130970592, 2130970593, 2130970594
	};

	public static final int[] ATTRS_105 = {
		16843126, 16843465, 2130970177
	};

	public static final int[] ATTRS_106 = {
		2130970367
	};

	public static final int[] ATTRS_107 = {
		16842972, 16843551, 2130969955, 2130970136, 2130970630
	};

	public static final int[] ATTRS_108 = {
		2130970049
	};

	public static final int[] ATTRS_109 = {
		2130970093, 2130970625
	};

	public static final int[] ATTRS_110 = {
		2130970179, 2130970187
	};

	public static final int[] ATTRS_111 = {
		16842948, 16842987, 16842993, 2130969705, 2130969706, 2130969707, 2130969708, 2130969709,
		2130969918, 2130970265, 2130970343, 2130970355
	};

	public static final int[] ATTRS_112 = {
		2130969840
	};

	public static final int[] ATTRS_113 = {
		2130968730
	};

	public static final int[] ATTRS_114 = {
		16842804, 16843087, 16843088, 2130968696, 2130969544, 2130969546, 2130969624, 2130969762,
		2130969793, 2130970145, 2130970380, 2130970381, 2130970558
	};

	public static final int[] ATTRS_115 = {
		16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968661, 2130968662,
		2130968678, 2130968685, 2130968696, 2130968859, 2130968942, 2130969545, 2130969771, 2130969783,
		2130969793, 2130969818, 2130969914, 2130970245, 2130970246, 2130970280, 2130970281, 2130970282,
		2130970387, 2130970398, 2130970622, 2130970631
	};

	/**
	 * ATTRS_116 counts 2130968973 to 2130968983 but leaves out 2130968978, giving ten ids.
	 */
	public static final int[] ATTRS_116 = {
		2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968979, 2130968980, 2130968981,
		2130968982, 2130968983
	};

	/**
	 * The first seven ids of ATTRS_117 run consecutively from 2130968959 to 2130968965. ATTRS_27
	 * holds only five of them, without 2130968961 and 2130968964, so the same id has different
	 * indices in the two sets.
	 */
	public static final int[] ATTRS_117 = {
		2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130970297,
		2130970305, 2130970380, 2130970381
	};

	public static final int[] ATTRS_118 = {
		16843039, 16843040, 16843840, 2130968696, 2130968725, 2130968970, 2130970297, 2130970305
	};

	public static final int[] ATTRS_119 = {
		16842766, 16842788, 16843078, 16843486, 16843487, 2130969775, 2130969776, 2130969908, 2130969909,
		2130970095, 2130970534, 2130970535, 2130970540, 2130970541, 2130970542, 2130970546, 2130970547,
		2130970548, 2130970552, 2130970553, 2130970554, 2130970597, 2130970598, 2130970599, 2130970604
	};

	public static final int[] ATTRS_120 = {
		2130970339, 2130970340, 2130970341
	};

	/**
	 * ATTRS_121 reads by constant: index 0 is 16843039, index 8 is 2130970297 and index 9 is
	 * 2130970305.
	 */
	public static final int[] ATTRS_121 = {
		16843039, 2130968613, 2130968664, 2130968692, 2130968696, 2130968697, 2130969624, 2130970069,
		2130970297, 2130970305
	};

	public static final int[] ATTRS_122 = {
		16842930, 16843126, 16843131, 16843362, 2130970219
	};

	public static final int[] ATTRS_123 = {
		16842960, 2130968948
	};

	/**
	 * ATTRS_124 repeats the contents of ATTRS_8 element for element. The two remain separate
	 * arrays.
	 */
	public static final int[] ATTRS_124 = {
		16843036, 16843156, 16843157, 16843158, 16843532, 16843533
	};

	/**
	 * ATTRS_125 is the one-id set {16843161}.
	 */
	public static final int[] ATTRS_125 = {
		16843161
	};

	public static final int[] ATTRS_126 = {
		2130969548
	};

	public static final int[] ATTRS_127 = {
		16843044, 16843045, 16843074, 2130970320, 2130970353, 2130970433, 2130970434, 2130970438,
		2130970543, 2130970544, 2130970545, 2130970596, 2130970606, 2130970607
	};

	/**
	 * ATTRS_128 holds only 2130970623, the last id of ATTRS_80 and of ATTRS_83.
	 */
	public static final int[] ATTRS_128 = {
		2130970623
	};

	public static final int[] ATTRS_129 = {
		16842754, 16842994, 16843087
	};

	public static final int[] ATTRS_130 = {
		2130970441, 2130970442, 2130970443, 2130970444, 2130970445, 2130970446, 2130970447, 2130970448,
		2130970449, 2130970450, 2130970451, 2130970452, 2130970453, 2130970454, 2130970455, 2130970456,
		2130970457, 2130970458, 2130970459, 2130970460, 2130970461, 2130970462, 2130970464, 2130970465,
		2130970467, 2130970468, 2130970469
	};

	/**
	 * ATTRS_131 ends with 2130969750, 2130969759, 2130970474 and 2130970523. These four ids also
	 * appear in ATTRS_18, in the same relative order.
	 */
	public static final int[] ATTRS_131 = {
		16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
		16843108, 16843692, 16844165, 2130969750, 2130969759, 2130970474, 2130970523
	};

	public static final int[] ATTRS_132 = {
		2130970518
	};

	/**
	 * ATTRS_133 holds 74 ids in ascending order, from 16842766 up to 2130970397. Its position
	 * constants cover indices 0 to 61 and 64 to 73.
	 */
	public static final int[] ATTRS_133 = {
		16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968750, 2130968751,
		2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759,
		2130968760, 2130969515, 2130969516, 2130969517, 2130969518, 2130969519, 2130969520, 2130969523,
		2130969524, 2130969634, 2130969635, 2130969636, 2130969637, 2130969638, 2130969639, 2130969640,
		2130969641, 2130969654, 2130969655, 2130969656, 2130969657, 2130969658, 2130969659, 2130969661,
		2130969662, 2130969668, 2130969787, 2130969788, 2130969789, 2130969790, 2130969796, 2130969797,
		2130969798, 2130969799, 2130970196, 2130970197, 2130970198, 2130970199, 2130970200, 2130970213,
		2130970214, 2130970215, 2130970232, 2130970233, 2130970234, 2130970297, 2130970305, 2130970357,
		2130970358, 2130970359, 2130970360, 2130970361, 2130970362, 2130970363, 2130970395, 2130970396,
		2130970397
	};

	/**
	 * ATTRS_134 begins with 16842804, as ATTRS_17, ATTRS_18, ATTRS_30, ATTRS_87, ATTRS_114,
	 * ATTRS_115 and ATTRS_136 also do.
	 */
	public static final int[] ATTRS_134 = {
		16842804, 2130969647, 2130969648
	};

	public static final int[] ATTRS_135 = {
		16842927, 16843072, 2130968775, 2130968868, 2130968869, 2130968951, 2130968952, 2130968953,
		2130968954, 2130968955, 2130968956, 2130970011, 2130970013, 2130970070, 2130970085, 2130970143,
		2130970144, 2130970219, 2130970388, 2130970392, 2130970393, 2130970559, 2130970564, 2130970565,
		2130970566, 2130970567, 2130970568, 2130970569, 2130970572, 2130970573
	};

	public static final int[] ATTRS_136 = {
		16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968696
	};

	/**
	 * ATTRS_137 has eleven ids: 16843552 to 16843560, followed by 16843770 and 16843840.
	 */
	public static final int[] ATTRS_137 = {
		16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840
	};

	public static final int[] ATTRS_138 = {
		16842960, 2130968684, 2130968945, 2130968946, 2130969617, 2130969917, 2130970133, 2130970201,
		2130970356, 2130970608, 2130970610
	};

	/**
	 * ATTRS_139 starts with 2130968948, which is also the second id of ATTRS_123.
	 */
	public static final int[] ATTRS_139 = {
		2130968948, 2130970260, 2130970261, 2130970262, 2130970263
	};

	public static final int[] ATTRS_140 = {
		16842752, 16842970, 2130970181, 2130970185, 2130970527
	};

	public static final int[] ATTRS_141 = {
		16842964, 2130968696, 2130968697
	};

	/**
	 * ATTRS_142 is the one-id set {16842948}. That id opens ATTRS_39, ATTRS_40, ATTRS_42, ATTRS_67
	 * and ATTRS_111.
	 */
	public static final int[] ATTRS_142 = {
		16842948
	};

	/**
	 * ATTRS_143 holds three ids: 16842960, 16842994 and 16842995. No position constant refers to
	 * it.
	 */
	public static final int[] ATTRS_143 = {
		16842960, 16842994, 16842995
	};
}
