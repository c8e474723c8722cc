/*
 * Holds fixed integer arrays and named positions into them, so that other code can read one entry
 * of an array by index. The int fields are compile-time constants, and the Java compiler copies
 * their values into each class that reads them, so a changed value reaches callers only after
 * those callers are recompiled. The arrays are built once, when the class is initialised. An index
 * constant only has meaning for the array whose number appears in its name, and it must stay below
 * that array's length. No initializer refers to another field, so the order of the declarations
 * has no effect.
 */
package app.resource;

/**
 * Styleable attribute arrays and the positions of entries within them.
 * Each index constant is named after the array it indexes and the position it holds.
 */
public final class ResourceIds {
    /**
     * The constants are interleaved across arrays rather than grouped, so find the positions for
     * one array by the prefix of their names, not by where they sit. For example, attrSet04Index12
     * selects the thirteenth of attrSet04's 20 entries, which is 2130969855.
     */
    public static final int attrSet04Index12 = 12;
    /**
     * attrSet14 has 21 entries, and its index constants here run from 0 through 20 with none
     * skipped, so attrSet14Index20 is its last valid position.
     */
    public static final int attrSet14Index10 = 10;
    public static final int attrSet22Index1 = 1;
    public static final int attrSet36Index2 = 2;
    /**
     * attrSet48 has two entries. Position 0 holds 16843288, the same value that attrSet50 holds at
     * position 1. So even where two arrays contain the same value, their index constants cannot be
     * swapped.
     */
    public static final int attrSet48Index0 = 0;
    public static final int attrSet04Index15 = 15;
    public static final int attrSet14Index11 = 11;
    public static final int attrSet22Index2 = 2;
    public static final int attrSet36Index3 = 3;
    public static final int attrSet04Index17 = 17;
    public static final int attrSet14Index12 = 12;
    public static final int attrSet22Index3 = 3;
    public static final int attrSet04Index18 = 18;
    public static final int attrSet14Index13 = 13;
    public static final int attrSet22Index4 = 4;
    /**
     * attrSet50Index0 and attrSet50Index1 together cover both entries of attrSet50.
     */
    public static final int attrSet50Index0 = 0;
    public static final int attrSet04Index19 = 19;
    public static final int attrSet14Index14 = 14;
    public static final int attrSet22Index5 = 5;
    public static final int attrSet50Index1 = 1;
    public static final int attrSet14Index15 = 15;
    public static final int attrSet22Index6 = 6;
    public static final int attrSet39Index0 = 0;
    /**
     * attrSet05 has four entries, and the constants here name positions 0, 1 and 3. Position 2 has
     * no named constant, so reading it would take a new constant with the value 2.
     */
    public static final int attrSet05Index0 = 0;
    public static final int attrSet14Index16 = 16;
    public static final int attrSet22Index7 = 7;
    public static final int attrSet39Index1 = 1;
    /**
     * attrSet51 has seven entries, and only positions 2 and 3 have constants here.
     */
    public static final int attrSet51Index2 = 2;
    public static final int attrSet05Index1 = 1;
    public static final int attrSet14Index17 = 17;
    public static final int attrSet22Index8 = 8;
    public static final int attrSet39Index2 = 2;
    public static final int attrSet51Index3 = 3;
    public static final int attrSet05Index3 = 3;
    public static final int attrSet14Index18 = 18;
    public static final int attrSet22Index9 = 9;
    public static final int attrSet39Index3 = 3;
    public static final int attrSet14Index19 = 19;
    public static final int attrSet22Index10 = 10;
    public static final int attrSet52Index0 = 0;
    public static final int attrSet06Index0 = 0;
    public static final int attrSet14Index20 = 20;
    public static final int attrSet22Index11 = 11;
    public static final int attrSet52Index1 = 1;
    public static final int attrSet06Index1 = 1;
    /**
     * attrSet22Index12 is the last position of the 13-entry attrSet22. The value at that position,
     * 2130969568, also sits at attrSet04Index8, so applying an index from one of these arrays to
     * the other reads a different entry.
     */
    public static final int attrSet22Index12 = 12;
    public static final int attrSet41Index2 = 2;
    public static final int attrSet52Index2 = 2;
    public static final int attrSet06Index2 = 2;
    public static final int attrSet41Index4 = 4;
    public static final int attrSet52Index3 = 3;
    /**
     * attrSet16 has nine entries, and its constants cover positions 0, 1, 2 and 5 through 8.
     */
    public static final int attrSet16Index0 = 0;
    public static final int attrSet23Index0 = 0;
    public static final int attrSet52Index4 = 4;
    public static final int attrSet16Index1 = 1;
    public static final int attrSet23Index1 = 1;
    public static final int attrSet42Index0 = 0;
    public static final int attrSet52Index5 = 5;
    public static final int attrSet16Index2 = 2;
    public static final int attrSet42Index1 = 1;
    public static final int attrSet52Index6 = 6;
    public static final int attrSet16Index5 = 5;
    public static final int attrSet24Index0 = 0;
    public static final int attrSet42Index2 = 2;
    public static final int attrSet52Index7 = 7;
    public static final int attrSet10Index0 = 0;
    public static final int attrSet16Index6 = 6;
    public static final int attrSet24Index1 = 1;
    public static final int attrSet42Index3 = 3;
    public static final int attrSet52Index8 = 8;
    public static final int attrSet10Index1 = 1;
    public static final int attrSet16Index7 = 7;
    public static final int attrSet24Index2 = 2;
    public static final int attrSet42Index4 = 4;
    public static final int attrSet52Index9 = 9;
    public static final int attrSet10Index2 = 2;
    public static final int attrSet16Index8 = 8;
    public static final int attrSet52Index10 = 10;
    public static final int attrSet10Index3 = 3;
    public static final int attrSet25Index0 = 0;
    public static final int attrSet43Index0 = 0;
    /**
     * The attrSet52 constants jump from Index10 to Index12. attrSet52 has 29 entries, so its valid
     * positions run from 0 to 28, and the constants here name each of them except 11 and 26.
     */
    public static final int attrSet52Index12 = 12;
    public static final int attrSet25Index3 = 3;
    public static final int attrSet52Index13 = 13;
    public static final int attrSet11Index0 = 0;
    public static final int attrSet25Index4 = 4;
    public static final int attrSet52Index14 = 14;
    public static final int attrSet19Index0 = 0;
    /**
     * attrSet25 has ten entries, so attrSet25Index9 is its last position. Its constants here are
     * 0, 3, 4 and 9.
     */
    public static final int attrSet25Index9 = 9;
    public static final int attrSet52Index15 = 15;
    public static final int attrSet12Index0 = 0;
    public static final int attrSet19Index1 = 1;
    public static final int attrSet46Index0 = 0;
    public static final int attrSet52Index16 = 16;
    public static final int attrSet12Index1 = 1;
    public static final int attrSet19Index2 = 2;
    public static final int attrSet46Index1 = 1;
    public static final int attrSet52Index17 = 17;
    public static final int attrSet12Index2 = 2;
    public static final int attrSet19Index3 = 3;
    public static final int attrSet46Index2 = 2;
    public static final int attrSet52Index18 = 18;
    public static final int attrSet12Index3 = 3;
    public static final int attrSet19Index4 = 4;
    /**
     * attrSet28Index0 and attrSet28Index1 cover both entries of the two-entry attrSet28.
     */
    public static final int attrSet28Index0 = 0;
    public static final int attrSet46Index3 = 3;
    public static final int attrSet52Index19 = 19;
    /**
     * attrSet02 has 11 entries, and positions 0 through 10 each have a constant in the lines that
     * follow, ending at attrSet02Index10.
     */
    public static final int attrSet02Index0 = 0;
    public static final int attrSet12Index4 = 4;
    public static final int attrSet19Index5 = 5;
    public static final int attrSet28Index1 = 1;
    public static final int attrSet46Index4 = 4;
    public static final int attrSet52Index20 = 20;
    public static final int attrSet02Index1 = 1;
    public static final int attrSet12Index5 = 5;
    /**
     * The attrSet19 constants skip from Index5 to Index7. Of its 16 entries, constants exist for
     * positions 0 to 5, 7 to 10, 12, 13 and 15.
     */
    public static final int attrSet19Index7 = 7;
    public static final int attrSet46Index5 = 5;
    public static final int attrSet52Index21 = 21;
    public static final int attrSet02Index2 = 2;
    public static final int attrSet12Index6 = 6;
    public static final int attrSet19Index8 = 8;
    public static final int attrSet46Index6 = 6;
    public static final int attrSet52Index22 = 22;
    public static final int attrSet02Index3 = 3;
    public static final int attrSet12Index7 = 7;
    public static final int attrSet19Index9 = 9;
    public static final int attrSet52Index23 = 23;
    public static final int attrSet02Index4 = 4;
    public static final int attrSet12Index8 = 8;
    public static final int attrSet19Index10 = 10;
    public static final int attrSet31Index0 = 0;
    /**
     * attrSet47 has 20 entries, and its constants cover positions 1 through 19 but not 0.
     */
    public static final int attrSet47Index1 = 1;
    public static final int attrSet52Index24 = 24;
    public static final int attrSet02Index5 = 5;
    public static final int attrSet12Index9 = 9;
    public static final int attrSet19Index12 = 12;
    public static final int attrSet31Index1 = 1;
    public static final int attrSet47Index2 = 2;
    public static final int attrSet52Index25 = 25;
    public static final int attrSet02Index6 = 6;
    public static final int attrSet12Index10 = 10;
    public static final int attrSet19Index13 = 13;
    public static final int attrSet31Index2 = 2;
    public static final int attrSet47Index3 = 3;
    public static final int attrSet52Index27 = 27;
    public static final int attrSet02Index7 = 7;
    public static final int attrSet19Index15 = 15;
    public static final int attrSet31Index3 = 3;
    public static final int attrSet47Index4 = 4;
    public static final int attrSet52Index28 = 28;
    public static final int attrSet02Index8 = 8;
    public static final int attrSet13Index0 = 0;
    public static final int attrSet31Index4 = 4;
    public static final int attrSet47Index5 = 5;
    public static final int attrSet02Index9 = 9;
    public static final int attrSet13Index1 = 1;
    public static final int attrSet20Index0 = 0;
    public static final int attrSet31Index5 = 5;
    public static final int attrSet47Index6 = 6;
    public static final int attrSet02Index10 = 10;
    public static final int attrSet13Index2 = 2;
    public static final int attrSet20Index1 = 1;
    public static final int attrSet47Index7 = 7;
    /**
     * attrSet54Index0 and attrSet54Index1 cover both entries of attrSet54.
     */
    public static final int attrSet54Index0 = 0;
    public static final int attrSet13Index3 = 3;
    public static final int attrSet20Index2 = 2;
    public static final int attrSet32Index0 = 0;
    public static final int attrSet47Index8 = 8;
    public static final int attrSet54Index1 = 1;
    public static final int attrSet03Index0 = 0;
    public static final int attrSet13Index4 = 4;
    public static final int attrSet32Index1 = 1;
    public static final int attrSet47Index9 = 9;
    public static final int attrSet03Index1 = 1;
    public static final int attrSet21Index0 = 0;
    public static final int attrSet47Index10 = 10;
    /**
     * attrSet14Index0 and attrSet14Index1 point at attrSet14's two leading values, 16842906 and
     * 16843088. These are far smaller than the values after them, in keeping with the ascending
     * order of each array.
     */
    public static final int attrSet14Index0 = 0;
    public static final int attrSet21Index1 = 1;
    /**
     * attrSet33Index4 is the only constant for attrSet33. attrSet33's six values match those of
     * attrSet29, attrSet31 and attrSet37 entry for entry, so position 4 holds 2130970204 in all
     * four arrays.
     */
    public static final int attrSet33Index4 = 4;
    public static final int attrSet47Index11 = 11;
    public static final int attrSet04Index1 = 1;
    public static final int attrSet14Index1 = 1;
    public static final int attrSet21Index2 = 2;
    public static final int attrSet47Index12 = 12;
    public static final int attrSet04Index2 = 2;
    public static final int attrSet14Index2 = 2;
    public static final int attrSet21Index3 = 3;
    public static final int attrSet47Index13 = 13;
    public static final int attrSet04Index3 = 3;
    public static final int attrSet14Index3 = 3;
    public static final int attrSet21Index4 = 4;
    public static final int attrSet35Index0 = 0;
    public static final int attrSet47Index14 = 14;
    public static final int attrSet04Index5 = 5;
    public static final int attrSet14Index4 = 4;
    public static final int attrSet21Index5 = 5;
    /**
     * attrSet35 has six entries, with constants for positions 0, 2, 3 and 5. Its entries at
     * positions 1 to 5 equal attrSet31's, so only position 0 differs between the two arrays.
     */
    public static final int attrSet35Index2 = 2;
    public static final int attrSet47Index15 = 15;
    public static final int attrSet04Index6 = 6;
    public static final int attrSet14Index5 = 5;
    public static final int attrSet21Index6 = 6;
    public static final int attrSet35Index3 = 3;
    public static final int attrSet47Index16 = 16;
    public static final int attrSet04Index7 = 7;
    public static final int attrSet14Index6 = 6;
    public static final int attrSet21Index7 = 7;
    public static final int attrSet35Index5 = 5;
    public static final int attrSet47Index17 = 17;
    public static final int attrSet04Index8 = 8;
    public static final int attrSet14Index7 = 7;
    public static final int attrSet21Index8 = 8;
    public static final int attrSet47Index18 = 18;
    public static final int attrSet04Index9 = 9;
    public static final int attrSet14Index8 = 8;
    /**
     * attrSet36 has four entries, all covered by constants 0 to 3. Its positions 1 to 3 hold the
     * same values as positions 1 to 3 of attrSet31 and attrSet35.
     */
    public static final int attrSet36Index0 = 0;
    public static final int attrSet47Index19 = 19;
    public static final int attrSet04Index10 = 10;
    public static final int attrSet14Index9 = 9;
    public static final int attrSet22Index0 = 0;
    public static final int attrSet36Index1 = 1;
    /**
     * Each array lists its values in ascending order. Inserting or removing a value shifts every
     * later position, so each index constant for that array at or after the change has to be
     * renumbered along with it. attrSet01 has nine entries and no index constant here.
     */
    public static final int[] attrSet01 = new int[]{16842994, 2130968777, 2130968780, 2130969915, 2130969996, 2130969997, 2130970142, 2130970321, 2130970330};
    public static final int[] attrSet02 = new int[]{16842927, 2130968957, 2130968958, 2130969529, 2130969779, 2130969850, 2130969854, 2130969857, 2130969864, 2130969870, 2130970642};
    public static final int[] attrSet03 = new int[]{2130970073, 2130970083};
    /**
     * attrSet04 has 20 entries, at positions 0 to 19. The constants here name positions 1 to 3, 5
     * to 10, 12, 15 and 17 to 19.
     */
    public static final int[] attrSet04 = new int[]{16842904, 2130968636, 2130968640, 2130968761, 2130968847, 2130968867, 2130969346, 2130969556, 2130969568, 2130969600, 2130969603, 2130969665, 2130969855, 2130969868, 2130970009, 2130970149, 2130970236, 2130970237, 2130970380, 2130970381};
    public static final int[] attrSet05 = new int[]{2130968767, 2130968771, 2130969763, 2130970626};
    public static final int[] attrSet06 = new int[]{2130968994, 2130969010, 2130969029};
    public static final int[] attrSet07 = new int[]{2130969033, 2130969036, 2130969037, 2130969038, 2130969039, 2130969043, 2130969044};
    public static final int[] attrSet08 = new int[]{2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969053, 2130969055, 2130969056, 2130969057};
    public static final int[] attrSet09 = new int[]{2130969060, 2130969178};
    /**
     * attrSet10 has four entries, all covered by attrSet10Index0 through attrSet10Index3.
     */
    public static final int[] attrSet10 = new int[]{2130969642, 2130970103, 2130970364, 2130970390};
    public static final int[] attrSet11 = new int[]{2130969815};
    /**
     * attrSet12 has 11 entries, all covered by constants 0 to 10. Its values at positions 2, 4 and
     * 5 appear again in attrSet27 at positions 0, 1 and 2.
     */
    public static final int[] attrSet12 = new int[]{2130968996, 2130969256, 2130969266, 2130969267, 2130969268, 2130969270, 2130969336, 2130969412, 2130969413, 2130969454, 2130970010};
    /**
     * attrSet13 has five entries, all covered by constants 0 to 4.
     */
    public static final int[] attrSet13 = new int[]{2130969573, 2130969574, 2130969579, 2130969580, 2130969778};
    public static final int[] attrSet14 = new int[]{16842906, 16843088, 2130968871, 2130968872, 2130968978, 2130968999, 2130969149, 2130969152, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969165, 2130969184, 2130969197, 2130969198, 2130969424, 2130969425, 2130970248, 2130970258};
    public static final int[] attrSet15 = new int[]{2130969171, 2130969172, 2130969173, 2130969174};
    public static final int[] attrSet16 = new int[]{16842994, 2130968668, 2130968744, 2130969186, 2130969187, 2130969189, 2130969190, 2130969191, 2130969663};
    public static final int[] attrSet17 = new int[]{2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130969208, 2130969497, 2130969772, 2130970074, 2130970092, 2130970344};
    /**
     * attrSet18 holds the same eleven values in the same order as attrSet17, but it is a separate
     * array built from its own initializer, so editing one declaration leaves the other as it was.
     */
    public static final int[] attrSet18 = new int[]{2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130969208, 2130969497, 2130969772, 2130970074, 2130970092, 2130970344};
    public static final int[] attrSet19 = new int[]{2130969145, 2130969154, 2130969168, 2130969195, 2130969199, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969245, 2130969246, 2130969281, 2130969414, 2130969415};
    public static final int[] attrSet20 = new int[]{2130969209, 2130969210, 2130969212};
    /**
     * attrSet21 has nine entries, all covered by constants 0 to 8.
     */
    public static final int[] attrSet21 = new int[]{2130969156, 2130969175, 2130969176, 2130969177, 2130969196, 2130969215, 2130969219, 2130969298, 2130969469};
    public static final int[] attrSet22 = new int[]{2130968761, 2130969220, 2130969221, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969426, 2130969457, 2130969458, 2130969460, 2130969568};
    public static final int[] attrSet23 = new int[]{2130969278, 2130969279};
    public static final int[] attrSet24 = new int[]{2130969350, 2130969351, 2130969352};
    public static final int[] attrSet25 = new int[]{2130969148, 2130969253, 2130969277, 2130969326, 2130969418, 2130969510, 2130969511, 2130969512, 2130969514, 2130970007};
    public static final int[] attrSet26 = new int[]{2130969257, 2130969258, 2130969259, 2130969263, 2130969264};
    public static final int[] attrSet27 = new int[]{2130969266, 2130969268, 2130969270};
    public static final int[] attrSet28 = new int[]{2130970276, 2130970277};
    public static final int[] attrSet29 = new int[]{2130969773, 2130969865, 2130970184, 2130970189, 2130970204, 2130970205};
    public static final int[] attrSet30 = new int[]{2130969975, 2130969979};
    /**
     * attrSet31 has the same six values as attrSet29, attrSet33 and attrSet37, and it is the only
     * one of these with constants for every position, 0 to 5.
     */
    public static final int[] attrSet31 = new int[]{2130969773, 2130969865, 2130970184, 2130970189, 2130970204, 2130970205};
    /**
     * attrSet32 has the same two values as attrSet30, attrSet34 and attrSet38, and its constants 0
     * and 1 cover both.
     */
    public static final int[] attrSet32 = new int[]{2130969975, 2130969979};
    public static final int[] attrSet33 = new int[]{2130969773, 2130969865, 2130970184, 2130970189, 2130970204, 2130970205};
    public static final int[] attrSet34 = new int[]{2130969975, 2130969979};
    public static final int[] attrSet35 = new int[]{2130969251, 2130969865, 2130970184, 2130970189, 2130970204, 2130970205};
    public static final int[] attrSet36 = new int[]{2130969333, 2130969865, 2130970184, 2130970189};
    public static final int[] attrSet37 = new int[]{2130969773, 2130969865, 2130970184, 2130970189, 2130970204, 2130970205};
    public static final int[] attrSet38 = new int[]{2130969975, 2130969979};
    /**
     * attrSet39 holds at positions 1 to 3 the values that attrSet24 holds at positions 0 to 2, one
     * place later. Both arrays have a constant for every entry: attrSet39 for 0 to 3, attrSet24
     * for 0 to 2.
     */
    public static final int[] attrSet39 = new int[]{2130969334, 2130969350, 2130969351, 2130969352};
    public static final int[] attrSet40 = new int[]{2130968633, 2130968634, 2130969204, 2130969206};
    public static final int[] attrSet41 = new int[]{2130970405, 2130970406, 2130970411, 2130970412, 2130970420};
    /**
     * attrSet42 has seven entries, and constants cover positions 0 to 4.
     */
    public static final int[] attrSet42 = new int[]{2130969001, 2130969193, 2130969194, 2130969345, 2130969493, 2130969859, 2130970335};
    public static final int[] attrSet43 = new int[]{2130969348};
    public static final int[] attrSet44 = new int[]{2130969354, 2130969355, 2130969767, 2130969768, 2130969838, 2130969839, 2130970155, 2130970279};
    public static final int[] attrSet45 = new int[]{16842927, 2130968774, 2130969354, 2130969355, 2130969357, 2130969358, 2130969361, 2130969767, 2130969768, 2130969837, 2130969838, 2130969839, 2130970154, 2130970155, 2130970278, 2130970279};
    /**
     * attrSet46 has seven entries, all covered by constants 0 to 6.
     */
    public static final int[] attrSet46 = new int[]{2130969147, 2130969280, 2130969283, 2130969419, 2130969420, 2130969422, 2130969495};
    public static final int[] attrSet47 = new int[]{2130968715, 2130968716, 2130968718, 2130968849, 2130969833, 2130969834, 2130969835, 2130969836, 2130970008, 2130970171, 2130970172, 2130970173, 2130970174, 2130970175, 2130970176, 2130970528, 2130970529, 2130970530, 2130970531, 2130970532};
    public static final int[] attrSet48 = new int[]{16843288, 2130969989};
    public static final int[] attrSet49 = new int[]{2130968990, 2130968991, 2130969000, 2130969169, 2130969347, 2130969430, 2130969434, 2130969453, 2130969455, 2130969456};
    public static final int[] attrSet50 = new int[]{16842804, 16843288};
    public static final int[] attrSet51 = new int[]{2130969170, 2130969236, 2130969852, 2130969853, 2130970366, 2130970650, 2130970651};
    /**
     * attrSet52's first value, 16842927, is also the first value of attrSet02 and attrSet45. In
     * each of these arrays it sits at position 0.
     */
    public static final int[] attrSet52 = new int[]{16842927, 2130970094, 2130970402, 2130970403, 2130970404, 2130970407, 2130970408, 2130970409, 2130970410, 2130970413, 2130970414, 2130970415, 2130970416, 2130970417, 2130970419, 2130970421, 2130970422, 2130970423, 2130970424, 2130970425, 2130970426, 2130970427, 2130970428, 2130970429, 2130970430, 2130970431, 2130970432, 2130970560, 2130970576};
    public static final int[] attrSet53 = new int[]{16843465, 2130970418};
    /**
     * attrSet54 has two entries, both covered by attrSet54Index0 and attrSet54Index1.
     */
    public static final int[] attrSet54 = new int[]{2130969059, 2130970266};
}
