/*
 * Declares int ids as interface constants in two tiers. The top-level ids come from PackedIds.pack
 * with group 1 and an index. The sub-ids come from PackedIds.combine, which takes one of those
 * top-level ids and a sub-index. Every value is produced by a method call, so none is a
 * compile-time constant: each is computed when the interface is initialized, none can serve as a
 * switch case label, and none is inlined into the code that reads it. The combined ids refer to
 * the top-level ids by simple name, so the top-level block must stay above the combined block for
 * the initializers to compile. Any class implementing Z7ConstantKeys can use these names
 * unqualified.
 */
package com.pelvitec.preferences.common;

/**
 * Packed integer ids built with {@link PackedIds}.
 */
public interface Z7ConstantKeys {

    // Top-level ids packed with group 1
    static final int baseValue0 = PackedIds.pack(1, 0);
    /**
     * Each top-level id passes the same group argument, 1, so only the index differs between them;
     * whether two ids can end up equal depends on how PackedIds.pack encodes its two arguments.
     */
    static final int baseValue1 = PackedIds.pack(1, 1);
    static final int baseValue2 = PackedIds.pack(1, 2);
    static final int baseValue3 = PackedIds.pack(1, 3);
    static final int baseValue4 = PackedIds.pack(1, 4);
    static final int baseValue5 = PackedIds.pack(1, 5);
    static final int baseValue6 = PackedIds.pack(1, 6);
    static final int baseValue7 = PackedIds.pack(1, 7);
    static final int baseValue8 = PackedIds.pack(1, 8);
    static final int baseValue9 = PackedIds.pack(1, 9);
    static final int baseValue10 = PackedIds.pack(1, 10);
    static final int baseValue11 = PackedIds.pack(1, 11);
    /**
     * Indices 12 and 13 have no constant. Nothing in this interface stops two constants from being
     * given the same index, so check the list when inserting a new one.
     */
    static final int baseValue14 = PackedIds.pack(1, 14);
    static final int baseValue15 = PackedIds.pack(1, 15);
    static final int baseValue16 = PackedIds.pack(1, 16);
    static final int baseValue17 = PackedIds.pack(1, 17);
    static final int baseValue18 = PackedIds.pack(1, 18);
    static final int baseValue19 = PackedIds.pack(1, 19);
    static final int baseValue20 = PackedIds.pack(1, 20);
    static final int baseValue21 = PackedIds.pack(1, 21);
    static final int baseValue22 = PackedIds.pack(1, 22);
    static final int baseValue23 = PackedIds.pack(1, 23);
    static final int baseValue24 = PackedIds.pack(1, 24);
    static final int baseValue25 = PackedIds.pack(1, 25);
    static final int baseValue26 = PackedIds.pack(1, 26);
    /**
     * Indices 27 and 28 are also absent, so baseValue26 is followed directly by baseValue29, and a
     * loop over 0 to N cannot stand in for this list.
     */
    static final int baseValue29 = PackedIds.pack(1, 29);
    static final int baseValue30 = PackedIds.pack(1, 30);
    /**
     * The last top-level index jumps to 100 instead of continuing at 31; it serves below as the
     * parent of baseValue100Option0 through baseValue100Option13.
     */
    static final int baseValue100 = PackedIds.pack(1, 100);

    // Ids combined from a top-level id and a sub-index
    static final int baseValue1Option0 = PackedIds.combine(baseValue1, 0);
    /**
     * Each combined id takes an already-initialized top-level id as its first argument. Interface
     * fields are initialized in declaration order, so referencing a parent declared after this
     * point by simple name would fail to compile.
     */
    static final int baseValue2Option0 = PackedIds.combine(baseValue2, 0);
    /**
     * Within this interface, baseValue0, 16, 17, 20, 21, 22, 24 and 30 have no combined children;
     * every other top-level id has at least one.
     */
    static final int baseValue2Option1 = PackedIds.combine(baseValue2, 1);
    static final int baseValue2Option2 = PackedIds.combine(baseValue2, 2);
    /**
     * baseValue3 children form two runs: 0 to 36 without gaps, then 50 to 59. Sub-indices 37 to 49
     * are unused.
     */
    static final int baseValue3Option0 = PackedIds.combine(baseValue3, 0);
    static final int baseValue3Option1 = PackedIds.combine(baseValue3, 1);
    static final int baseValue3Option2 = PackedIds.combine(baseValue3, 2);
    static final int baseValue3Option3 = PackedIds.combine(baseValue3, 3);
    static final int baseValue3Option4 = PackedIds.combine(baseValue3, 4);
    static final int baseValue3Option5 = PackedIds.combine(baseValue3, 5);
    static final int baseValue3Option6 = PackedIds.combine(baseValue3, 6);
    static final int baseValue3Option7 = PackedIds.combine(baseValue3, 7);
    static final int baseValue3Option8 = PackedIds.combine(baseValue3, 8);
    static final int baseValue3Option9 = PackedIds.combine(baseValue3, 9);
    static final int baseValue3Option10 = PackedIds.combine(baseValue3, 10);
    static final int baseValue3Option11 = PackedIds.combine(baseValue3, 11);
    static final int baseValue3Option12 = PackedIds.combine(baseValue3, 12);
    static final int baseValue3Option13 = PackedIds.combine(baseValue3, 13);
    static final int baseValue3Option14 = PackedIds.combine(baseValue3, 14);
    static final int baseValue3Option15 = PackedIds.combine(baseValue3, 15);
    static final int baseValue3Option16 = PackedIds.combine(baseValue3, 16);
    static final int baseValue3Option17 = PackedIds.combine(baseValue3, 17);
    static final int baseValue3Option18 = PackedIds.combine(baseValue3, 18);
    static final int baseValue3Option19 = PackedIds.combine(baseValue3, 19);
    static final int baseValue3Option20 = PackedIds.combine(baseValue3, 20);
    static final int baseValue3Option21 = PackedIds.combine(baseValue3, 21);
    static final int baseValue3Option22 = PackedIds.combine(baseValue3, 22);
    static final int baseValue3Option23 = PackedIds.combine(baseValue3, 23);
    static final int baseValue3Option24 = PackedIds.combine(baseValue3, 24);
    static final int baseValue3Option25 = PackedIds.combine(baseValue3, 25);
    static final int baseValue3Option26 = PackedIds.combine(baseValue3, 26);
    static final int baseValue3Option27 = PackedIds.combine(baseValue3, 27);
    static final int baseValue3Option28 = PackedIds.combine(baseValue3, 28);
    static final int baseValue3Option29 = PackedIds.combine(baseValue3, 29);
    static final int baseValue3Option30 = PackedIds.combine(baseValue3, 30);
    static final int baseValue3Option31 = PackedIds.combine(baseValue3, 31);
    static final int baseValue3Option32 = PackedIds.combine(baseValue3, 32);
    static final int baseValue3Option33 = PackedIds.combine(baseValue3, 33);
    static final int baseValue3Option34 = PackedIds.combine(baseValue3, 34);
    static final int baseValue3Option35 = PackedIds.combine(baseValue3, 35);
    static final int baseValue3Option36 = PackedIds.combine(baseValue3, 36);
    /**
     * The second run restarts at 50 rather than 37, so sub-indices cannot be assumed dense when
     * iterating over them or sizing arrays by them.
     */
    static final int baseValue3Option50 = PackedIds.combine(baseValue3, 50);
    static final int baseValue3Option51 = PackedIds.combine(baseValue3, 51);
    static final int baseValue3Option52 = PackedIds.combine(baseValue3, 52);
    static final int baseValue3Option53 = PackedIds.combine(baseValue3, 53);
    static final int baseValue3Option54 = PackedIds.combine(baseValue3, 54);
    static final int baseValue3Option55 = PackedIds.combine(baseValue3, 55);
    static final int baseValue3Option56 = PackedIds.combine(baseValue3, 56);
    static final int baseValue3Option57 = PackedIds.combine(baseValue3, 57);
    static final int baseValue3Option58 = PackedIds.combine(baseValue3, 58);
    static final int baseValue3Option59 = PackedIds.combine(baseValue3, 59);
    /**
     * baseValue4 children cover 0 to 16 with no gaps.
     */
    static final int baseValue4Option0 = PackedIds.combine(baseValue4, 0);
    static final int baseValue4Option1 = PackedIds.combine(baseValue4, 1);
    static final int baseValue4Option2 = PackedIds.combine(baseValue4, 2);
    static final int baseValue4Option3 = PackedIds.combine(baseValue4, 3);
    static final int baseValue4Option4 = PackedIds.combine(baseValue4, 4);
    static final int baseValue4Option5 = PackedIds.combine(baseValue4, 5);
    static final int baseValue4Option6 = PackedIds.combine(baseValue4, 6);
    static final int baseValue4Option7 = PackedIds.combine(baseValue4, 7);
    static final int baseValue4Option8 = PackedIds.combine(baseValue4, 8);
    static final int baseValue4Option9 = PackedIds.combine(baseValue4, 9);
    static final int baseValue4Option10 = PackedIds.combine(baseValue4, 10);
    static final int baseValue4Option11 = PackedIds.combine(baseValue4, 11);
    static final int baseValue4Option12 = PackedIds.combine(baseValue4, 12);
    static final int baseValue4Option13 = PackedIds.combine(baseValue4, 13);
    static final int baseValue4Option14 = PackedIds.combine(baseValue4, 14);
    static final int baseValue4Option15 = PackedIds.combine(baseValue4, 15);
    static final int baseValue4Option16 = PackedIds.combine(baseValue4, 16);
    /**
     * baseValue5 has three children, sub-indices 0 to 2.
     */
    static final int baseValue5Option0 = PackedIds.combine(baseValue5, 0);
    static final int baseValue5Option1 = PackedIds.combine(baseValue5, 1);
    static final int baseValue5Option2 = PackedIds.combine(baseValue5, 2);
    /**
     * baseValue6 children run from 0 to 41, with sub-indices 9 and 24 missing.
     */
    static final int baseValue6Option0 = PackedIds.combine(baseValue6, 0);
    static final int baseValue6Option1 = PackedIds.combine(baseValue6, 1);
    static final int baseValue6Option2 = PackedIds.combine(baseValue6, 2);
    static final int baseValue6Option3 = PackedIds.combine(baseValue6, 3);
    static final int baseValue6Option4 = PackedIds.combine(baseValue6, 4);
    static final int baseValue6Option5 = PackedIds.combine(baseValue6, 5);
    static final int baseValue6Option6 = PackedIds.combine(baseValue6, 6);
    static final int baseValue6Option7 = PackedIds.combine(baseValue6, 7);
    static final int baseValue6Option8 = PackedIds.combine(baseValue6, 8);
    /**
     * Sub-index 9 is skipped between Option8 and Option10.
     */
    static final int baseValue6Option10 = PackedIds.combine(baseValue6, 10);
    static final int baseValue6Option11 = PackedIds.combine(baseValue6, 11);
    static final int baseValue6Option12 = PackedIds.combine(baseValue6, 12);
    static final int baseValue6Option13 = PackedIds.combine(baseValue6, 13);
    static final int baseValue6Option14 = PackedIds.combine(baseValue6, 14);
    static final int baseValue6Option15 = PackedIds.combine(baseValue6, 15);
    static final int baseValue6Option16 = PackedIds.combine(baseValue6, 16);
    static final int baseValue6Option17 = PackedIds.combine(baseValue6, 17);
    static final int baseValue6Option18 = PackedIds.combine(baseValue6, 18);
    static final int baseValue6Option19 = PackedIds.combine(baseValue6, 19);
    static final int baseValue6Option20 = PackedIds.combine(baseValue6, 20);
    static final int baseValue6Option21 = PackedIds.combine(baseValue6, 21);
    static final int baseValue6Option22 = PackedIds.combine(baseValue6, 22);
    static final int baseValue6Option23 = PackedIds.combine(baseValue6, 23);
    /**
     * Sub-index 24 is skipped between Option23 and Option25.
     */
    static final int baseValue6Option25 = PackedIds.combine(baseValue6, 25);
    static final int baseValue6Option26 = PackedIds.combine(baseValue6, 26);
    static final int baseValue6Option27 = PackedIds.combine(baseValue6, 27);
    static final int baseValue6Option28 = PackedIds.combine(baseValue6, 28);
    static final int baseValue6Option29 = PackedIds.combine(baseValue6, 29);
    static final int baseValue6Option30 = PackedIds.combine(baseValue6, 30);
    static final int baseValue6Option31 = PackedIds.combine(baseValue6, 31);
    static final int baseValue6Option32 = PackedIds.combine(baseValue6, 32);
    static final int baseValue6Option33 = PackedIds.combine(baseValue6, 33);
    static final int baseValue6Option34 = PackedIds.combine(baseValue6, 34);
    static final int baseValue6Option35 = PackedIds.combine(baseValue6, 35);
    static final int baseValue6Option36 = PackedIds.combine(baseValue6, 36);
    static final int baseValue6Option37 = PackedIds.combine(baseValue6, 37);
    static final int baseValue6Option38 = PackedIds.combine(baseValue6, 38);
    static final int baseValue6Option39 = PackedIds.combine(baseValue6, 39);
    static final int baseValue6Option40 = PackedIds.combine(baseValue6, 40);
    static final int baseValue6Option41 = PackedIds.combine(baseValue6, 41);
    /**
     * baseValue7 children fall into three ranges: 0 to 32 without 6, then 100 to 108, then 200 to
     * 204.
     */
    static final int baseValue7Option0 = PackedIds.combine(baseValue7, 0);
    static final int baseValue7Option1 = PackedIds.combine(baseValue7, 1);
    static final int baseValue7Option2 = PackedIds.combine(baseValue7, 2);
    static final int baseValue7Option3 = PackedIds.combine(baseValue7, 3);
    static final int baseValue7Option4 = PackedIds.combine(baseValue7, 4);
    static final int baseValue7Option5 = PackedIds.combine(baseValue7, 5);
    /**
     * Sub-index 6 has no constant.
     */
    static final int baseValue7Option7 = PackedIds.combine(baseValue7, 7);
    static final int baseValue7Option8 = PackedIds.combine(baseValue7, 8);
    static final int baseValue7Option9 = PackedIds.combine(baseValue7, 9);
    static final int baseValue7Option10 = PackedIds.combine(baseValue7, 10);
    static final int baseValue7Option11 = PackedIds.combine(baseValue7, 11);
    static final int baseValue7Option12 = PackedIds.combine(baseValue7, 12);
    static final int baseValue7Option13 = PackedIds.combine(baseValue7, 13);
    static final int baseValue7Option14 = PackedIds.combine(baseValue7, 14);
    static final int baseValue7Option15 = PackedIds.combine(baseValue7, 15);
    static final int baseValue7Option16 = PackedIds.combine(baseValue7, 16);
    static final int baseValue7Option17 = PackedIds.combine(baseValue7, 17);
    static final int baseValue7Option18 = PackedIds.combine(baseValue7, 18);
    static final int baseValue7Option19 = PackedIds.combine(baseValue7, 19);
    static final int baseValue7Option20 = PackedIds.combine(baseValue7, 20);
    static final int baseValue7Option21 = PackedIds.combine(baseValue7, 21);
    static final int baseValue7Option22 = PackedIds.combine(baseValue7, 22);
    static final int baseValue7Option23 = PackedIds.combine(baseValue7, 23);
    static final int baseValue7Option24 = PackedIds.combine(baseValue7, 24);
    static final int baseValue7Option25 = PackedIds.combine(baseValue7, 25);
    static final int baseValue7Option26 = PackedIds.combine(baseValue7, 26);
    static final int baseValue7Option27 = PackedIds.combine(baseValue7, 27);
    static final int baseValue7Option28 = PackedIds.combine(baseValue7, 28);
    static final int baseValue7Option29 = PackedIds.combine(baseValue7, 29);
    static final int baseValue7Option30 = PackedIds.combine(baseValue7, 30);
    static final int baseValue7Option31 = PackedIds.combine(baseValue7, 31);
    static final int baseValue7Option32 = PackedIds.combine(baseValue7, 32);
    /**
     * The second baseValue7 range starts here, at 100.
     */
    static final int baseValue7Option100 = PackedIds.combine(baseValue7, 100);
    static final int baseValue7Option101 = PackedIds.combine(baseValue7, 101);
    static final int baseValue7Option102 = PackedIds.combine(baseValue7, 102);
    static final int baseValue7Option103 = PackedIds.combine(baseValue7, 103);
    static final int baseValue7Option104 = PackedIds.combine(baseValue7, 104);
    static final int baseValue7Option105 = PackedIds.combine(baseValue7, 105);
    static final int baseValue7Option106 = PackedIds.combine(baseValue7, 106);
    static final int baseValue7Option107 = PackedIds.combine(baseValue7, 107);
    static final int baseValue7Option108 = PackedIds.combine(baseValue7, 108);
    /**
     * The third baseValue7 range starts here, at 200.
     */
    static final int baseValue7Option200 = PackedIds.combine(baseValue7, 200);
    static final int baseValue7Option201 = PackedIds.combine(baseValue7, 201);
    static final int baseValue7Option202 = PackedIds.combine(baseValue7, 202);
    static final int baseValue7Option203 = PackedIds.combine(baseValue7, 203);
    static final int baseValue7Option204 = PackedIds.combine(baseValue7, 204);
    /**
     * baseValue8 children use five ranges: 0 to 18, 100 to 105, 200 to 203, 301 to 302 and 401 to
     * 402. The last two ranges start at 1 rather than 0.
     */
    static final int baseValue8Option0 = PackedIds.combine(baseValue8, 0);
    static final int baseValue8Option1 = PackedIds.combine(baseValue8, 1);
    static final int baseValue8Option2 = PackedIds.combine(baseValue8, 2);
    static final int baseValue8Option3 = PackedIds.combine(baseValue8, 3);
    static final int baseValue8Option4 = PackedIds.combine(baseValue8, 4);
    static final int baseValue8Option5 = PackedIds.combine(baseValue8, 5);
    static final int baseValue8Option6 = PackedIds.combine(baseValue8, 6);
    static final int baseValue8Option7 = PackedIds.combine(baseValue8, 7);
    static final int baseValue8Option8 = PackedIds.combine(baseValue8, 8);
    static final int baseValue8Option9 = PackedIds.combine(baseValue8, 9);
    static final int baseValue8Option10 = PackedIds.combine(baseValue8, 10);
    static final int baseValue8Option11 = PackedIds.combine(baseValue8, 11);
    static final int baseValue8Option12 = PackedIds.combine(baseValue8, 12);
    static final int baseValue8Option13 = PackedIds.combine(baseValue8, 13);
    static final int baseValue8Option14 = PackedIds.combine(baseValue8, 14);
    static final int baseValue8Option15 = PackedIds.combine(baseValue8, 15);
    static final int baseValue8Option16 = PackedIds.combine(baseValue8, 16);
    static final int baseValue8Option17 = PackedIds.combine(baseValue8, 17);
    static final int baseValue8Option18 = PackedIds.combine(baseValue8, 18);
    /**
     * Sub-indices 19 to 99 are unused for baseValue8.
     */
    static final int baseValue8Option100 = PackedIds.combine(baseValue8, 100);
    static final int baseValue8Option101 = PackedIds.combine(baseValue8, 101);
    static final int baseValue8Option102 = PackedIds.combine(baseValue8, 102);
    static final int baseValue8Option103 = PackedIds.combine(baseValue8, 103);
    static final int baseValue8Option104 = PackedIds.combine(baseValue8, 104);
    static final int baseValue8Option105 = PackedIds.combine(baseValue8, 105);
    static final int baseValue8Option200 = PackedIds.combine(baseValue8, 200);
    static final int baseValue8Option201 = PackedIds.combine(baseValue8, 201);
    static final int baseValue8Option202 = PackedIds.combine(baseValue8, 202);
    static final int baseValue8Option203 = PackedIds.combine(baseValue8, 203);
    /**
     * Sub-index 300 is skipped; the range begins at 301.
     */
    static final int baseValue8Option301 = PackedIds.combine(baseValue8, 301);
    static final int baseValue8Option302 = PackedIds.combine(baseValue8, 302);
    /**
     * Sub-index 400 is likewise skipped; the range begins at 401.
     */
    static final int baseValue8Option401 = PackedIds.combine(baseValue8, 401);
    static final int baseValue8Option402 = PackedIds.combine(baseValue8, 402);
    /**
     * The baseValue19 children sit between the baseValue8 and baseValue9 groups. The order of the
     * groups in this list does not follow the parent index and has no effect on the arguments
     * passed.
     */
    static final int baseValue19Option1 = PackedIds.combine(baseValue19, 1);
    static final int baseValue19Option2 = PackedIds.combine(baseValue19, 2);
    /**
     * baseValue9 children cover 0 to 4.
     */
    static final int baseValue9Option0 = PackedIds.combine(baseValue9, 0);
    static final int baseValue9Option1 = PackedIds.combine(baseValue9, 1);
    static final int baseValue9Option2 = PackedIds.combine(baseValue9, 2);
    static final int baseValue9Option3 = PackedIds.combine(baseValue9, 3);
    static final int baseValue9Option4 = PackedIds.combine(baseValue9, 4);
    /**
     * baseValue10 children run from 1 to 9; this parent has no sub-index 0.
     */
    static final int baseValue10Option1 = PackedIds.combine(baseValue10, 1);
    static final int baseValue10Option2 = PackedIds.combine(baseValue10, 2);
    static final int baseValue10Option3 = PackedIds.combine(baseValue10, 3);
    static final int baseValue10Option4 = PackedIds.combine(baseValue10, 4);
    static final int baseValue10Option5 = PackedIds.combine(baseValue10, 5);
    static final int baseValue10Option6 = PackedIds.combine(baseValue10, 6);
    static final int baseValue10Option7 = PackedIds.combine(baseValue10, 7);
    static final int baseValue10Option8 = PackedIds.combine(baseValue10, 8);
    static final int baseValue10Option9 = PackedIds.combine(baseValue10, 9);
    /**
     * baseValue14 children use 100 to 104, 200 to 203 and a single 300, with nothing below 100.
     */
    static final int baseValue14Option100 = PackedIds.combine(baseValue14, 100);
    static final int baseValue14Option101 = PackedIds.combine(baseValue14, 101);
    static final int baseValue14Option102 = PackedIds.combine(baseValue14, 102);
    static final int baseValue14Option103 = PackedIds.combine(baseValue14, 103);
    static final int baseValue14Option104 = PackedIds.combine(baseValue14, 104);
    static final int baseValue14Option200 = PackedIds.combine(baseValue14, 200);
    static final int baseValue14Option201 = PackedIds.combine(baseValue14, 201);
    static final int baseValue14Option202 = PackedIds.combine(baseValue14, 202);
    static final int baseValue14Option203 = PackedIds.combine(baseValue14, 203);
    static final int baseValue14Option300 = PackedIds.combine(baseValue14, 300);
    /**
     * baseValue15 children cover 0 to 5.
     */
    static final int baseValue15Option0 = PackedIds.combine(baseValue15, 0);
    static final int baseValue15Option1 = PackedIds.combine(baseValue15, 1);
    static final int baseValue15Option2 = PackedIds.combine(baseValue15, 2);
    static final int baseValue15Option3 = PackedIds.combine(baseValue15, 3);
    static final int baseValue15Option4 = PackedIds.combine(baseValue15, 4);
    static final int baseValue15Option5 = PackedIds.combine(baseValue15, 5);
    /**
     * baseValue18 children use 0 to 7, 204 to 206 and 301 to 302. Unlike baseValue8, its 200 range
     * starts at 204.
     */
    static final int baseValue18Option0 = PackedIds.combine(baseValue18, 0);
    static final int baseValue18Option1 = PackedIds.combine(baseValue18, 1);
    static final int baseValue18Option2 = PackedIds.combine(baseValue18, 2);
    static final int baseValue18Option3 = PackedIds.combine(baseValue18, 3);
    static final int baseValue18Option4 = PackedIds.combine(baseValue18, 4);
    static final int baseValue18Option5 = PackedIds.combine(baseValue18, 5);
    static final int baseValue18Option6 = PackedIds.combine(baseValue18, 6);
    static final int baseValue18Option7 = PackedIds.combine(baseValue18, 7);
    static final int baseValue18Option204 = PackedIds.combine(baseValue18, 204);
    static final int baseValue18Option205 = PackedIds.combine(baseValue18, 205);
    static final int baseValue18Option206 = PackedIds.combine(baseValue18, 206);
    static final int baseValue18Option301 = PackedIds.combine(baseValue18, 301);
    static final int baseValue18Option302 = PackedIds.combine(baseValue18, 302);
    /**
     * baseValue25 children cover 0 to 9.
     */
    static final int baseValue25Option0 = PackedIds.combine(baseValue25, 0);
    static final int baseValue25Option1 = PackedIds.combine(baseValue25, 1);
    static final int baseValue25Option2 = PackedIds.combine(baseValue25, 2);
    static final int baseValue25Option3 = PackedIds.combine(baseValue25, 3);
    static final int baseValue25Option4 = PackedIds.combine(baseValue25, 4);
    static final int baseValue25Option5 = PackedIds.combine(baseValue25, 5);
    static final int baseValue25Option6 = PackedIds.combine(baseValue25, 6);
    static final int baseValue25Option7 = PackedIds.combine(baseValue25, 7);
    static final int baseValue25Option8 = PackedIds.combine(baseValue25, 8);
    static final int baseValue25Option9 = PackedIds.combine(baseValue25, 9);
    /**
     * baseValue29 children run from 1 to 44 with no gaps and no sub-index 0.
     */
    static final int baseValue29Option1 = PackedIds.combine(baseValue29, 1);
    static final int baseValue29Option2 = PackedIds.combine(baseValue29, 2);
    static final int baseValue29Option3 = PackedIds.combine(baseValue29, 3);
    static final int baseValue29Option4 = PackedIds.combine(baseValue29, 4);
    static final int baseValue29Option5 = PackedIds.combine(baseValue29, 5);
    static final int baseValue29Option6 = PackedIds.combine(baseValue29, 6);
    static final int baseValue29Option7 = PackedIds.combine(baseValue29, 7);
    static final int baseValue29Option8 = PackedIds.combine(baseValue29, 8);
    static final int baseValue29Option9 = PackedIds.combine(baseValue29, 9);
    static final int baseValue29Option10 = PackedIds.combine(baseValue29, 10);
    static final int baseValue29Option11 = PackedIds.combine(baseValue29, 11);
    static final int baseValue29Option12 = PackedIds.combine(baseValue29, 12);
    static final int baseValue29Option13 = PackedIds.combine(baseValue29, 13);
    static final int baseValue29Option14 = PackedIds.combine(baseValue29, 14);
    static final int baseValue29Option15 = PackedIds.combine(baseValue29, 15);
    static final int baseValue29Option16 = PackedIds.combine(baseValue29, 16);
    static final int baseValue29Option17 = PackedIds.combine(baseValue29, 17);
    static final int baseValue29Option18 = PackedIds.combine(baseValue29, 18);
    static final int baseValue29Option19 = PackedIds.combine(baseValue29, 19);
    static final int baseValue29Option20 = PackedIds.combine(baseValue29, 20);
    static final int baseValue29Option21 = PackedIds.combine(baseValue29, 21);
    static final int baseValue29Option22 = PackedIds.combine(baseValue29, 22);
    static final int baseValue29Option23 = PackedIds.combine(baseValue29, 23);
    static final int baseValue29Option24 = PackedIds.combine(baseValue29, 24);
    static final int baseValue29Option25 = PackedIds.combine(baseValue29, 25);
    static final int baseValue29Option26 = PackedIds.combine(baseValue29, 26);
    static final int baseValue29Option27 = PackedIds.combine(baseValue29, 27);
    static final int baseValue29Option28 = PackedIds.combine(baseValue29, 28);
    static final int baseValue29Option29 = PackedIds.combine(baseValue29, 29);
    static final int baseValue29Option30 = PackedIds.combine(baseValue29, 30);
    static final int baseValue29Option31 = PackedIds.combine(baseValue29, 31);
    static final int baseValue29Option32 = PackedIds.combine(baseValue29, 32);
    static final int baseValue29Option33 = PackedIds.combine(baseValue29, 33);
    static final int baseValue29Option34 = PackedIds.combine(baseValue29, 34);
    static final int baseValue29Option35 = PackedIds.combine(baseValue29, 35);
    static final int baseValue29Option36 = PackedIds.combine(baseValue29, 36);
    static final int baseValue29Option37 = PackedIds.combine(baseValue29, 37);
    static final int baseValue29Option38 = PackedIds.combine(baseValue29, 38);
    static final int baseValue29Option39 = PackedIds.combine(baseValue29, 39);
    static final int baseValue29Option40 = PackedIds.combine(baseValue29, 40);
    static final int baseValue29Option41 = PackedIds.combine(baseValue29, 41);
    static final int baseValue29Option42 = PackedIds.combine(baseValue29, 42);
    static final int baseValue29Option43 = PackedIds.combine(baseValue29, 43);
    static final int baseValue29Option44 = PackedIds.combine(baseValue29, 44);
    /**
     * baseValue100 children are 0 and 1, then 10 to 13; sub-indices 2 to 9 are unused.
     */
    static final int baseValue100Option0 = PackedIds.combine(baseValue100, 0);
    static final int baseValue100Option1 = PackedIds.combine(baseValue100, 1);
    static final int baseValue100Option10 = PackedIds.combine(baseValue100, 10);
    static final int baseValue100Option11 = PackedIds.combine(baseValue100, 11);
    static final int baseValue100Option12 = PackedIds.combine(baseValue100, 12);
    static final int baseValue100Option13 = PackedIds.combine(baseValue100, 13);
    /**
     * baseValue26 children run from 1 to 13, plus one outlier at 101.
     */
    static final int baseValue26Option1 = PackedIds.combine(baseValue26, 1);
    static final int baseValue26Option2 = PackedIds.combine(baseValue26, 2);
    static final int baseValue26Option3 = PackedIds.combine(baseValue26, 3);
    static final int baseValue26Option4 = PackedIds.combine(baseValue26, 4);
    static final int baseValue26Option5 = PackedIds.combine(baseValue26, 5);
    static final int baseValue26Option6 = PackedIds.combine(baseValue26, 6);
    static final int baseValue26Option7 = PackedIds.combine(baseValue26, 7);
    static final int baseValue26Option8 = PackedIds.combine(baseValue26, 8);
    static final int baseValue26Option9 = PackedIds.combine(baseValue26, 9);
    static final int baseValue26Option10 = PackedIds.combine(baseValue26, 10);
    static final int baseValue26Option11 = PackedIds.combine(baseValue26, 11);
    static final int baseValue26Option12 = PackedIds.combine(baseValue26, 12);
    static final int baseValue26Option13 = PackedIds.combine(baseValue26, 13);
    static final int baseValue26Option101 = PackedIds.combine(baseValue26, 101);
    /**
     * baseValue23 has a single child, sub-index 0.
     */
    static final int baseValue23Option0 = PackedIds.combine(baseValue23, 0);
    /**
     * baseValue11 children are 1 to 3 and come last. After baseValue19, the parent groups appear
     * in the order 9, 10, 14, 15, 18, 25, 29, 100, 26, 23, 11, so look up a group by name rather
     * than by numeric position.
     */
    static final int baseValue11Option1 = PackedIds.combine(baseValue11, 1);
    static final int baseValue11Option2 = PackedIds.combine(baseValue11, 2);
    static final int baseValue11Option3 = PackedIds.combine(baseValue11, 3);
}
