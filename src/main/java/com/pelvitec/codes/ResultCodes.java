/*
 * Defines integer result codes and map keys, all computed once while the class initializes. Each
 * value packs a group and a number into one int by shifting the group ten bits left and adding the
 * number. Group 1 gives the CODE_ constants, and each of those serves as a group again to give
 * two-level CODE_x_y values. The symbolic keys near the end reuse those values or take sub-numbers
 * from 500 up. Many names are aliases that resolve to the same int and so address the same map
 * entry. One static test, isAllowedDevice, turns away a fixed set of transport address instance
 * ids.
 */
package com.pelvitec.codes;

import com.pelvitec.provisioning.TransportAddress;

/**
 * Holds only static constants and static methods. Because each constant comes from a method call
 * rather than a literal, none of them is a compile-time constant. Other classes therefore read
 * them at run time instead of inlining them.
 */
public class ResultCodes {

	// Combines a group and a code into one value: group shifted left by 10 bits plus the code.
	private static int makeCode(int group, int code) {
		return (group << 10) + code;
	}
	
	/**
	 * Does the same arithmetic as makeCode, but callers pass a whole CODE_ value as the group, so
	 * the result sits a second ten-bit level up. For example, makeSubCode(CODE_3, 0) = 1027 << 10
	 * = 1051648, and makeSubCode(CODE_3, 5) = 1051653. Every sub-number used below is under 1024.
	 * That keeps each (group, sub) pair distinct; a sub-number of 1024 would give the same value
	 * as sub-number 0 of the next group.
	 */
	private static int makeSubCode(int group, int code) {
		return (group << 10) + code;
	}
	
	/**
	 * Group-1 codes run from 1024 (CODE_0) to 1124 (CODE_100). They sit far below every two-level
	 * value, which starts at 1049600, so a one-level code never equals a two-level code.
	 */
	public static final int CODE_0 = makeCode(1, 0);
	public static final int CODE_1 = makeCode(1, 1);
	public static final int CODE_2 = makeCode(1, 2);
	public static final int CODE_3 = makeCode(1, 3);
	public static final int CODE_4 = makeCode(1, 4);
	public static final int CODE_5 = makeCode(1, 5);
	public static final int CODE_6 = makeCode(1, 6);
	public static final int CODE_7 = makeCode(1, 7);
	public static final int CODE_8 = makeCode(1, 8);
	public static final int CODE_9 = makeCode(1, 9);
	public static final int CODE_10 = makeCode(1, 10);
	public static final int CODE_11 = makeCode(1, 11);
	/**
	 * No constants are defined for 12, 13, 28 or the numbers between 30 and 100. Such numbers are
	 * free, but any new constant must keep the code under 1024 to stay in group 1.
	 */
	public static final int CODE_14 = makeCode(1, 14);
	public static final int CODE_15 = makeCode(1, 15);
	public static final int CODE_16 = makeCode(1, 16);
	public static final int CODE_17 = makeCode(1, 17);
	public static final int CODE_18 = makeCode(1, 18);
	public static final int CODE_19 = makeCode(1, 19);
	public static final int CODE_20 = makeCode(1, 20);
	public static final int CODE_21 = makeCode(1, 21);
	public static final int CODE_22 = makeCode(1, 22);
	public static final int CODE_23 = makeCode(1, 23);
	public static final int CODE_24 = makeCode(1, 24);
	public static final int CODE_25 = makeCode(1, 25);
	public static final int CODE_26 = makeCode(1, 26);
	public static final int CODE_29 = makeCode(1, 29);
	public static final int CODE_30 = makeCode(1, 30);
	public static final int CODE_100 = makeCode(1, 100);
	/**
	 * Declared after CODE_100, but still before CODE_27_0. A sub-code line must come after the
	 * line of its group. Java rejects a simple-name forward reference inside a static field
	 * initializer, so moving a group below its subs would not compile.
	 */
	public static final int CODE_27 = makeCode(1, 27);

	/**
	 * CODE_1_0 = 1025 << 10 = 1049600, the smallest two-level value in the class.
	 */
	public static final int CODE_1_0 = makeSubCode(CODE_1, 0);
	public static final int CODE_2_0 = makeSubCode(CODE_2, 0);
	public static final int CODE_2_1 = makeSubCode(CODE_2, 1);
	public static final int CODE_2_2 = makeSubCode(CODE_2, 2);
	/**
	 * Group CODE_3 spans 1051648 to 1052671. The numbered entries use 0 to 38 and 50 to 62, and
	 * the mail keys further down use 500 to 531 of the same group.
	 */
	public static final int CODE_3_0 = makeSubCode(CODE_3, 0);
	public static final int CODE_3_1 = makeSubCode(CODE_3, 1);
	public static final int CODE_3_2 = makeSubCode(CODE_3, 2);
	public static final int CODE_3_3 = makeSubCode(CODE_3, 3);
	public static final int CODE_3_4 = makeSubCode(CODE_3, 4);
	public static final int CODE_3_5 = makeSubCode(CODE_3, 5);
	public static final int CODE_3_6 = makeSubCode(CODE_3, 6);
	public static final int CODE_3_7 = makeSubCode(CODE_3, 7);
	public static final int CODE_3_8 = makeSubCode(CODE_3, 8);
	public static final int CODE_3_9 = makeSubCode(CODE_3, 9);
	public static final int CODE_3_10 = makeSubCode(CODE_3, 10);
	public static final int CODE_3_11 = makeSubCode(CODE_3, 11);
	public static final int CODE_3_12 = makeSubCode(CODE_3, 12);
	public static final int CODE_3_13 = makeSubCode(CODE_3, 13);
	public static final int CODE_3_14 = makeSubCode(CODE_3, 14);
	public static final int CODE_3_15 = makeSubCode(CODE_3, 15);
	public static final int CODE_3_16 = makeSubCode(CODE_3, 16);
	public static final int CODE_3_17 = makeSubCode(CODE_3, 17);
	public static final int CODE_3_18 = makeSubCode(CODE_3, 18);
	public static final int CODE_3_19 = makeSubCode(CODE_3, 19);
	public static final int CODE_3_20 = makeSubCode(CODE_3, 20);
	public static final int CODE_3_21 = makeSubCode(CODE_3, 21);
	public static final int CODE_3_22 = makeSubCode(CODE_3, 22);
	public static final int CODE_3_23 = makeSubCode(CODE_3, 23);
	public static final int CODE_3_24 = makeSubCode(CODE_3, 24);
	public static final int CODE_3_25 = makeSubCode(CODE_3, 25);
	public static final int CODE_3_26 = makeSubCode(CODE_3, 26);
	public static final int CODE_3_27 = makeSubCode(CODE_3, 27);
	public static final int CODE_3_28 = makeSubCode(CODE_3, 28);
	public static final int CODE_3_29 = makeSubCode(CODE_3, 29);
	public static final int CODE_3_30 = makeSubCode(CODE_3, 30);
	public static final int CODE_3_31 = makeSubCode(CODE_3, 31);
	public static final int CODE_3_32 = makeSubCode(CODE_3, 32);
	public static final int CODE_3_33 = makeSubCode(CODE_3, 33);
	public static final int CODE_3_34 = makeSubCode(CODE_3, 34);
	public static final int CODE_3_35 = makeSubCode(CODE_3, 35);
	public static final int CODE_3_36 = makeSubCode(CODE_3, 36);
	public static final int CODE_3_37 = makeSubCode(CODE_3, 37);
	public static final int CODE_3_38 = makeSubCode(CODE_3, 38);
	/**
	 * The sequence jumps from 38 to 50, so sub-numbers 39 to 49 are unassigned under CODE_3.
	 */
	public static final int CODE_3_50 = makeSubCode(CODE_3, 50);
	public static final int CODE_3_51 = makeSubCode(CODE_3, 51);
	public static final int CODE_3_52 = makeSubCode(CODE_3, 52);
	public static final int CODE_3_53 = makeSubCode(CODE_3, 53);
	public static final int CODE_3_54 = makeSubCode(CODE_3, 54);
	public static final int CODE_3_55 = makeSubCode(CODE_3, 55);
	public static final int CODE_3_56 = makeSubCode(CODE_3, 56);
	public static final int CODE_3_57 = makeSubCode(CODE_3, 57);
	public static final int CODE_3_58 = makeSubCode(CODE_3, 58);
	public static final int CODE_3_59 = makeSubCode(CODE_3, 59);
	public static final int CODE_3_60 = makeSubCode(CODE_3, 60);
	public static final int CODE_3_61 = makeSubCode(CODE_3, 61);
	public static final int CODE_3_62 = makeSubCode(CODE_3, 62);

	/**
	 * Group CODE_4 starts at 1028 << 10 = 1052672, so CODE_4_5 = 1052677. The PROP_ server keys
	 * below reuse 5 to 12 and 14 to 16 of this block; 13 is not reused.
	 */
	public static final int CODE_4_0 = makeSubCode(CODE_4, 0);
	public static final int CODE_4_1 = makeSubCode(CODE_4, 1);
	public static final int CODE_4_2 = makeSubCode(CODE_4, 2);
	public static final int CODE_4_3 = makeSubCode(CODE_4, 3);
	public static final int CODE_4_4 = makeSubCode(CODE_4, 4);
	public static final int CODE_4_5 = makeSubCode(CODE_4, 5);
	public static final int CODE_4_6 = makeSubCode(CODE_4, 6);
	public static final int CODE_4_7 = makeSubCode(CODE_4, 7);
	public static final int CODE_4_8 = makeSubCode(CODE_4, 8);
	public static final int CODE_4_9 = makeSubCode(CODE_4, 9);
	public static final int CODE_4_10 = makeSubCode(CODE_4, 10);
	public static final int CODE_4_11 = makeSubCode(CODE_4, 11);
	public static final int CODE_4_12 = makeSubCode(CODE_4, 12);
	public static final int CODE_4_13 = makeSubCode(CODE_4, 13);
	public static final int CODE_4_14 = makeSubCode(CODE_4, 14);
	public static final int CODE_4_15 = makeSubCode(CODE_4, 15);
	public static final int CODE_4_16 = makeSubCode(CODE_4, 16);

	/**
	 * Group CODE_5 starts at 1053696. The ping payload keys further down take 500 to 502 of this
	 * group.
	 */
	public static final int CODE_5_0 = makeSubCode(CODE_5, 0);
	public static final int CODE_5_1 = makeSubCode(CODE_5, 1);
	public static final int CODE_5_2 = makeSubCode(CODE_5, 2);
	public static final int CODE_5_3 = makeSubCode(CODE_5, 3);
	public static final int CODE_5_4 = makeSubCode(CODE_5, 4);

	/**
	 * Group CODE_6 starts at 1054720. Sub-numbers 9 and 24 are not defined here, and the sync item
	 * keys below take 500 to 520.
	 */
	public static final int CODE_6_0 = makeSubCode(CODE_6, 0);
	public static final int CODE_6_1 = makeSubCode(CODE_6, 1);
	public static final int CODE_6_2 = makeSubCode(CODE_6, 2);
	public static final int CODE_6_3 = makeSubCode(CODE_6, 3);
	public static final int CODE_6_4 = makeSubCode(CODE_6, 4);
	public static final int CODE_6_5 = makeSubCode(CODE_6, 5);
	public static final int CODE_6_6 = makeSubCode(CODE_6, 6);
	public static final int CODE_6_7 = makeSubCode(CODE_6, 7);
	public static final int CODE_6_8 = makeSubCode(CODE_6, 8);
	public static final int CODE_6_10 = makeSubCode(CODE_6, 10);
	public static final int CODE_6_11 = makeSubCode(CODE_6, 11);
	public static final int CODE_6_12 = makeSubCode(CODE_6, 12);
	public static final int CODE_6_13 = makeSubCode(CODE_6, 13);
	public static final int CODE_6_14 = makeSubCode(CODE_6, 14);
	public static final int CODE_6_15 = makeSubCode(CODE_6, 15);
	public static final int CODE_6_16 = makeSubCode(CODE_6, 16);
	public static final int CODE_6_17 = makeSubCode(CODE_6, 17);
	public static final int CODE_6_18 = makeSubCode(CODE_6, 18);
	public static final int CODE_6_19 = makeSubCode(CODE_6, 19);
	public static final int CODE_6_20 = makeSubCode(CODE_6, 20);
	public static final int CODE_6_21 = makeSubCode(CODE_6, 21);
	public static final int CODE_6_22 = makeSubCode(CODE_6, 22);
	public static final int CODE_6_23 = makeSubCode(CODE_6, 23);
	public static final int CODE_6_25 = makeSubCode(CODE_6, 25);
	public static final int CODE_6_26 = makeSubCode(CODE_6, 26);
	public static final int CODE_6_27 = makeSubCode(CODE_6, 27);
	public static final int CODE_6_28 = makeSubCode(CODE_6, 28);
	public static final int CODE_6_29 = makeSubCode(CODE_6, 29);
	public static final int CODE_6_30 = makeSubCode(CODE_6, 30);
	public static final int CODE_6_31 = makeSubCode(CODE_6, 31);
	public static final int CODE_6_32 = makeSubCode(CODE_6, 32);
	public static final int CODE_6_33 = makeSubCode(CODE_6, 33);
	public static final int CODE_6_34 = makeSubCode(CODE_6, 34);
	public static final int CODE_6_35 = makeSubCode(CODE_6, 35);
	public static final int CODE_6_36 = makeSubCode(CODE_6, 36);
	public static final int CODE_6_37 = makeSubCode(CODE_6, 37);
	public static final int CODE_6_38 = makeSubCode(CODE_6, 38);
	public static final int CODE_6_39 = makeSubCode(CODE_6, 39);
	public static final int CODE_6_40 = makeSubCode(CODE_6, 40);
	public static final int CODE_6_41 = makeSubCode(CODE_6, 41);
	public static final int CODE_6_42 = makeSubCode(CODE_6, 42);

	/**
	 * Group CODE_7 starts at 1055744. Sub-numbers 6 and 33 are skipped, and several of these
	 * values reappear under APPT_ names below.
	 */
	public static final int CODE_7_0 = makeSubCode(CODE_7, 0);
	public static final int CODE_7_1 = makeSubCode(CODE_7, 1);
	public static final int CODE_7_2 = makeSubCode(CODE_7, 2);
	public static final int CODE_7_3 = makeSubCode(CODE_7, 3);
	public static final int CODE_7_4 = makeSubCode(CODE_7, 4);
	public static final int CODE_7_5 = makeSubCode(CODE_7, 5);
	public static final int CODE_7_7 = makeSubCode(CODE_7, 7);
	public static final int CODE_7_8 = makeSubCode(CODE_7, 8);
	public static final int CODE_7_9 = makeSubCode(CODE_7, 9);
	public static final int CODE_7_10 = makeSubCode(CODE_7, 10);
	public static final int CODE_7_11 = makeSubCode(CODE_7, 11);
	public static final int CODE_7_12 = makeSubCode(CODE_7, 12);
	public static final int CODE_7_13 = makeSubCode(CODE_7, 13);
	public static final int CODE_7_14 = makeSubCode(CODE_7, 14);
	public static final int CODE_7_15 = makeSubCode(CODE_7, 15);
	public static final int CODE_7_16 = makeSubCode(CODE_7, 16);
	public static final int CODE_7_17 = makeSubCode(CODE_7, 17);
	public static final int CODE_7_18 = makeSubCode(CODE_7, 18);
	public static final int CODE_7_19 = makeSubCode(CODE_7, 19);
	public static final int CODE_7_20 = makeSubCode(CODE_7, 20);
	public static final int CODE_7_21 = makeSubCode(CODE_7, 21);
	public static final int CODE_7_22 = makeSubCode(CODE_7, 22);
	public static final int CODE_7_23 = makeSubCode(CODE_7, 23);
	public static final int CODE_7_24 = makeSubCode(CODE_7, 24);
	public static final int CODE_7_25 = makeSubCode(CODE_7, 25);
	public static final int CODE_7_26 = makeSubCode(CODE_7, 26);
	public static final int CODE_7_27 = makeSubCode(CODE_7, 27);
	public static final int CODE_7_28 = makeSubCode(CODE_7, 28);
	public static final int CODE_7_29 = makeSubCode(CODE_7, 29);
	public static final int CODE_7_30 = makeSubCode(CODE_7, 30);
	public static final int CODE_7_31 = makeSubCode(CODE_7, 31);
	public static final int CODE_7_32 = makeSubCode(CODE_7, 32);
	public static final int CODE_7_34 = makeSubCode(CODE_7, 34);
	public static final int CODE_7_35 = makeSubCode(CODE_7, 35);
	public static final int CODE_7_36 = makeSubCode(CODE_7, 36);
	public static final int CODE_7_37 = makeSubCode(CODE_7, 37);
	public static final int CODE_7_38 = makeSubCode(CODE_7, 38);
	public static final int CODE_7_39 = makeSubCode(CODE_7, 39);
	/**
	 * The 100 and 200 series still lie below 1024. CODE_7_204 = 1055744 + 204 = 1055948, so it
	 * stays inside group CODE_7.
	 */
	public static final int CODE_7_100 = makeSubCode(CODE_7, 100);
	public static final int CODE_7_101 = makeSubCode(CODE_7, 101);
	public static final int CODE_7_102 = makeSubCode(CODE_7, 102);
	public static final int CODE_7_103 = makeSubCode(CODE_7, 103);
	public static final int CODE_7_104 = makeSubCode(CODE_7, 104);
	public static final int CODE_7_105 = makeSubCode(CODE_7, 105);
	public static final int CODE_7_106 = makeSubCode(CODE_7, 106);
	public static final int CODE_7_107 = makeSubCode(CODE_7, 107);
	public static final int CODE_7_108 = makeSubCode(CODE_7, 108);
	/**
	 * These entries occupy the same group as APPT_UID at 500. Adding numbers here must avoid 500,
	 * or the new constant would share its value.
	 */
	public static final int CODE_7_200 = makeSubCode(CODE_7, 200);
	public static final int CODE_7_201 = makeSubCode(CODE_7, 201);
	public static final int CODE_7_202 = makeSubCode(CODE_7, 202);
	public static final int CODE_7_203 = makeSubCode(CODE_7, 203);
	public static final int CODE_7_204 = makeSubCode(CODE_7, 204);


	/**
	 * Group CODE_8 starts at 1032 << 10 = 1056768. The presence and contact keys below take 500 to
	 * 532 of this group.
	 */
	public static final int CODE_8_0 = makeSubCode(CODE_8, 0);
	public static final int CODE_8_1 = makeSubCode(CODE_8, 1);
	public static final int CODE_8_2 = makeSubCode(CODE_8, 2);
	public static final int CODE_8_3 = makeSubCode(CODE_8, 3);
	public static final int CODE_8_4 = makeSubCode(CODE_8, 4);
	public static final int CODE_8_5 = makeSubCode(CODE_8, 5);
	public static final int CODE_8_6 = makeSubCode(CODE_8, 6);
	public static final int CODE_8_7 = makeSubCode(CODE_8, 7);
	public static final int CODE_8_8 = makeSubCode(CODE_8, 8);
	public static final int CODE_8_9 = makeSubCode(CODE_8, 9);
	public static final int CODE_8_10 = makeSubCode(CODE_8, 10);
	public static final int CODE_8_11 = makeSubCode(CODE_8, 11);
	public static final int CODE_8_12 = makeSubCode(CODE_8, 12);
	public static final int CODE_8_13 = makeSubCode(CODE_8, 13);
	public static final int CODE_8_14 = makeSubCode(CODE_8, 14);
	public static final int CODE_8_15 = makeSubCode(CODE_8, 15);
	public static final int CODE_8_16 = makeSubCode(CODE_8, 16);
	public static final int CODE_8_17 = makeSubCode(CODE_8, 17);
	public static final int CODE_8_18 = makeSubCode(CODE_8, 18);
	/**
	 * Jumps from 18 to 42; the numbers between are unassigned under CODE_8.
	 */
	public static final int CODE_8_42 = makeSubCode(CODE_8, 42);
		
	public static final int CODE_8_100 = makeSubCode(CODE_8, 100);
	public static final int CODE_8_101 = makeSubCode(CODE_8, 101);
	public static final int CODE_8_102 = makeSubCode(CODE_8, 102);
	public static final int CODE_8_103 = makeSubCode(CODE_8, 103);
	public static final int CODE_8_104 = makeSubCode(CODE_8, 104);
	public static final int CODE_8_105 = makeSubCode(CODE_8, 105);
	public static final int CODE_8_200 = makeSubCode(CODE_8, 200);
	public static final int CODE_8_201 = makeSubCode(CODE_8, 201);
	public static final int CODE_8_202 = makeSubCode(CODE_8, 202);
	public static final int CODE_8_203 = makeSubCode(CODE_8, 203);
	/**
	 * Even the 300 and 400 series stay under 1024. CODE_8_402 = 1057170, still inside group
	 * CODE_8, and below ALIAS at 1057268.
	 */
	public static final int CODE_8_301 = makeSubCode(CODE_8, 301);
	public static final int CODE_8_302 = makeSubCode(CODE_8, 302);
	public static final int CODE_8_401 = makeSubCode(CODE_8, 401);
	public static final int CODE_8_402 = makeSubCode(CODE_8, 402);
	
	public static final int CODE_19_1 = makeSubCode(CODE_19, 1);
	public static final int CODE_19_2 = makeSubCode(CODE_19, 2);
	
	/**
	 * Group CODE_9 starts at 1057792. CHANGE and CHANGE_STATE below are CODE_9_2 and CODE_9_3.
	 */
	public static final int CODE_9_0 = makeSubCode(CODE_9, 0);
	public static final int CODE_9_1 = makeSubCode(CODE_9, 1);
	public static final int CODE_9_2 = makeSubCode(CODE_9, 2);
	public static final int CODE_9_3 = makeSubCode(CODE_9, 3);
	public static final int CODE_9_4 = makeSubCode(CODE_9, 4);

	/**
	 * Group CODE_10 starts at 1058816 and defines no sub-number 0. The feed keys below take 500 to
	 * 520 of this group.
	 */
	public static final int CODE_10_1 = makeSubCode(CODE_10, 1);
	public static final int CODE_10_2 = makeSubCode(CODE_10, 2);
	public static final int CODE_10_3 = makeSubCode(CODE_10, 3);
	public static final int CODE_10_4 = makeSubCode(CODE_10, 4);
	public static final int CODE_10_5 = makeSubCode(CODE_10, 5);
	public static final int CODE_10_6 = makeSubCode(CODE_10, 6);
	public static final int CODE_10_7 = makeSubCode(CODE_10, 7);
	public static final int CODE_10_8 = makeSubCode(CODE_10, 8);
	public static final int CODE_10_9 = makeSubCode(CODE_10, 9);

	/**
	 * Group CODE_14 starts at 1038 × 1024 = 1062912. Only the 100, 200 and 300 series are defined.
	 */
	public static final int CODE_14_100 = makeSubCode(CODE_14, 100);
	public static final int CODE_14_101 = makeSubCode(CODE_14, 101);
	public static final int CODE_14_102 = makeSubCode(CODE_14, 102);
	public static final int CODE_14_103 = makeSubCode(CODE_14, 103);
	public static final int CODE_14_104 = makeSubCode(CODE_14, 104);
	public static final int CODE_14_200 = makeSubCode(CODE_14, 200);
	public static final int CODE_14_201 = makeSubCode(CODE_14, 201);
	public static final int CODE_14_202 = makeSubCode(CODE_14, 202);
	public static final int CODE_14_203 = makeSubCode(CODE_14, 203);
	public static final int CODE_14_300 = makeSubCode(CODE_14, 300);

	/**
	 * Group CODE_15 starts at 1063936.
	 */
	public static final int CODE_15_0 = makeSubCode(CODE_15, 0);
	public static final int CODE_15_1 = makeSubCode(CODE_15, 1);
	public static final int CODE_15_2 = makeSubCode(CODE_15, 2);
	public static final int CODE_15_3 = makeSubCode(CODE_15, 3);
	public static final int CODE_15_4 = makeSubCode(CODE_15, 4);
	public static final int CODE_15_5 = makeSubCode(CODE_15, 5);

	/**
	 * Group CODE_18 starts at 1067008. The attachment transfer keys below take 500 to 507 of this
	 * group.
	 */
	public static final int CODE_18_0 = makeSubCode(CODE_18, 0);
	public static final int CODE_18_1 = makeSubCode(CODE_18, 1);
	public static final int CODE_18_2 = makeSubCode(CODE_18, 2);
	public static final int CODE_18_3 = makeSubCode(CODE_18, 3);
	public static final int CODE_18_4 = makeSubCode(CODE_18, 4);
	public static final int CODE_18_5 = makeSubCode(CODE_18, 5);
	public static final int CODE_18_6 = makeSubCode(CODE_18, 6);
	public static final int CODE_18_7 = makeSubCode(CODE_18, 7);
	public static final int CODE_18_204 = makeSubCode(CODE_18, 204);
	public static final int CODE_18_205 = makeSubCode(CODE_18, 205);
	public static final int CODE_18_206 = makeSubCode(CODE_18, 206);
	public static final int CODE_18_301 = makeSubCode(CODE_18, 301);
	public static final int CODE_18_302 = makeSubCode(CODE_18, 302);

	/**
	 * Group CODE_25 starts at 1049 × 1024 = 1074176. The instant messaging keys below take
	 * sub-numbers from 501 up.
	 */
	public static final int CODE_25_0 = makeSubCode(CODE_25, 0);
	public static final int CODE_25_1 = makeSubCode(CODE_25, 1);
	public static final int CODE_25_2 = makeSubCode(CODE_25, 2);
	public static final int CODE_25_3 = makeSubCode(CODE_25, 3);
	public static final int CODE_25_4 = makeSubCode(CODE_25, 4);
	public static final int CODE_25_5 = makeSubCode(CODE_25, 5);
	public static final int CODE_25_6 = makeSubCode(CODE_25, 6);
	public static final int CODE_25_7 = makeSubCode(CODE_25, 7);
	public static final int CODE_25_8 = makeSubCode(CODE_25, 8);
	public static final int CODE_25_9 = makeSubCode(CODE_25, 9);

	public static final int CODE_27_0 = makeSubCode(CODE_27, 0);
	
	/**
	 * Group CODE_26 starts at 1075200.
	 */
	public static final int CODE_26_0 = makeSubCode(CODE_26, 0);
	public static final int CODE_26_1 = makeSubCode(CODE_26, 1);
	public static final int CODE_26_2 = makeSubCode(CODE_26, 2);
	public static final int CODE_26_3 = makeSubCode(CODE_26, 3);
	public static final int CODE_26_4 = makeSubCode(CODE_26, 4);
	public static final int CODE_26_5 = makeSubCode(CODE_26, 5);
	public static final int CODE_26_6 = makeSubCode(CODE_26, 6);
	public static final int CODE_26_7 = makeSubCode(CODE_26, 7);
	public static final int CODE_26_8 = makeSubCode(CODE_26, 8);
	public static final int CODE_26_9 = makeSubCode(CODE_26, 9);
	public static final int CODE_26_10 = makeSubCode(CODE_26, 10);
	public static final int CODE_26_11 = makeSubCode(CODE_26, 11);
	public static final int CODE_26_12 = makeSubCode(CODE_26, 12);
	public static final int CODE_26_13 = makeSubCode(CODE_26, 13);
	public static final int CODE_26_14 = makeSubCode(CODE_26, 14);
	public static final int CODE_26_15 = makeSubCode(CODE_26, 15);
	public static final int CODE_26_16 = makeSubCode(CODE_26, 16);
	public static final int CODE_26_17 = makeSubCode(CODE_26, 17);
	public static final int CODE_26_18 = makeSubCode(CODE_26, 18);
	public static final int CODE_26_19 = makeSubCode(CODE_26, 19);

	/**
	 * Group CODE_29 starts at 1053 × 1024 = 1078272 and has no sub-number 0. The Z7_KEY_ entries
	 * below take 500 to 537.
	 */
	public static final int CODE_29_1 = makeSubCode(CODE_29, 1);
	public static final int CODE_29_2 = makeSubCode(CODE_29, 2);
	public static final int CODE_29_3 = makeSubCode(CODE_29, 3);
	public static final int CODE_29_4 = makeSubCode(CODE_29, 4);
	public static final int CODE_29_5 = makeSubCode(CODE_29, 5);
	public static final int CODE_29_6 = makeSubCode(CODE_29, 6);
	public static final int CODE_29_7 = makeSubCode(CODE_29, 7);
	public static final int CODE_29_8 = makeSubCode(CODE_29, 8);
	public static final int CODE_29_9 = makeSubCode(CODE_29, 9);
	public static final int CODE_29_10 = makeSubCode(CODE_29, 10);
	public static final int CODE_29_11 = makeSubCode(CODE_29, 11);
	public static final int CODE_29_12 = makeSubCode(CODE_29, 12);
	public static final int CODE_29_13 = makeSubCode(CODE_29, 13);
	public static final int CODE_29_14 = makeSubCode(CODE_29, 14);
	public static final int CODE_29_15 = makeSubCode(CODE_29, 15);
	public static final int CODE_29_16 = makeSubCode(CODE_29, 16);
	public static final int CODE_29_17 = makeSubCode(CODE_29, 17);
	public static final int CODE_29_18 = makeSubCode(CODE_29, 18);
	public static final int CODE_29_19 = makeSubCode(CODE_29, 19);
	public static final int CODE_29_20 = makeSubCode(CODE_29, 20);
	public static final int CODE_29_21 = makeSubCode(CODE_29, 21);
	public static final int CODE_29_22 = makeSubCode(CODE_29, 22);
	public static final int CODE_29_23 = makeSubCode(CODE_29, 23);
	public static final int CODE_29_24 = makeSubCode(CODE_29, 24);
	public static final int CODE_29_25 = makeSubCode(CODE_29, 25);
	public static final int CODE_29_26 = makeSubCode(CODE_29, 26);
	public static final int CODE_29_27 = makeSubCode(CODE_29, 27);
	public static final int CODE_29_28 = makeSubCode(CODE_29, 28);
	public static final int CODE_29_29 = makeSubCode(CODE_29, 29);
	public static final int CODE_29_30 = makeSubCode(CODE_29, 30);
	public static final int CODE_29_31 = makeSubCode(CODE_29, 31);
	public static final int CODE_29_32 = makeSubCode(CODE_29, 32);
	public static final int CODE_29_33 = makeSubCode(CODE_29, 33);
	public static final int CODE_29_34 = makeSubCode(CODE_29, 34);
	public static final int CODE_29_35 = makeSubCode(CODE_29, 35);
	public static final int CODE_29_36 = makeSubCode(CODE_29, 36);
	public static final int CODE_29_37 = makeSubCode(CODE_29, 37);
	public static final int CODE_29_38 = makeSubCode(CODE_29, 38);
	public static final int CODE_29_39 = makeSubCode(CODE_29, 39);
	public static final int CODE_29_40 = makeSubCode(CODE_29, 40);
	public static final int CODE_29_41 = makeSubCode(CODE_29, 41);
	public static final int CODE_29_42 = makeSubCode(CODE_29, 42);
	public static final int CODE_29_43 = makeSubCode(CODE_29, 43);
	public static final int CODE_29_44 = makeSubCode(CODE_29, 44);
	public static final int CODE_29_45 = makeSubCode(CODE_29, 45);
	public static final int CODE_29_46 = makeSubCode(CODE_29, 46);
	public static final int CODE_29_47 = makeSubCode(CODE_29, 47);

	/**
	 * CODE_100 = 1124, so this group starts at 1124 × 1024 = 1150976. It holds the highest value
	 * in the class, CODE_100_13 = 1150989.
	 */
	public static final int CODE_100_0 = makeSubCode(CODE_100, 0);
	public static final int CODE_100_1 = makeSubCode(CODE_100, 1);
	public static final int CODE_100_10 = makeSubCode(CODE_100, 10);
	public static final int CODE_100_11 = makeSubCode(CODE_100, 11);
	public static final int CODE_100_12 = makeSubCode(CODE_100, 12);
	public static final int CODE_100_13 = makeSubCode(CODE_100, 13);
	
	/**
	 * CODE_30_101 = 1054 × 1024 + 101 = 1079397.
	 */
	public static final int CODE_30_101 = makeSubCode(CODE_30, 101);
	
	/**
	 * CODE_23_0 = 1047 × 1024 = 1072128.
	 */
	public static final int CODE_23_0 = makeSubCode(CODE_23, 0);
	
	/**
	 * Group CODE_11 starts at 1059840 and defines only sub-numbers 1 to 3.
	 */
	public static final int CODE_11_1 = makeSubCode(CODE_11, 1);
	public static final int CODE_11_2 = makeSubCode(CODE_11, 2);
	public static final int CODE_11_3 = makeSubCode(CODE_11, 3);


	/*
	 * Symbolic map keys. Where other files use a Z7ConstantKeys value or a protocol key for the same
	 * field, the name takes that value (each block says where); every other name takes a sub-number
	 * from 500 up under the group of its kind, which no CODE_ value or Z7ConstantKeys value uses.
	 */
	/** Mail server settings of an account (evidence: ProvOther, NextButtonListener and Z7Service.maskSecrets use baseValue4Option5-16 for the same fields). Protocol, email and user name have no such evidence and take numbers from 500 up. */
	public static final int PROP_IN_SERVER = CODE_4_5;
	/**
	 * These names are assignments of existing CODE_4_ values, not new numbers. A map entry written
	 * under PROP_OUT_SERVER can be read back under CODE_4_6, since both are 1052678.
	 */
	public static final int PROP_OUT_SERVER = CODE_4_6;
	public static final int PROP_PASSWORD = CODE_4_7;
	public static final int PROP_OUT_PASSWORD = CODE_4_8;
	public static final int PROP_OUT_AUTH_USERNAME = CODE_4_9;
	public static final int PROP_OUT_AUTH = CODE_4_10;
	public static final int PROP_IN_SSL = CODE_4_11;
	public static final int PROP_OUT_SSL = CODE_4_12;
	public static final int PROP_IN_PORT = CODE_4_14;
	public static final int PROP_OUT_PORT = CODE_4_15;
	public static final int PROP_DONT_VERIFY = CODE_4_16;
	/**
	 * PROP_PROTOCOL = 1052672 + 500 = 1053172. The 500 offset keeps it clear of CODE_4_0 through
	 * CODE_4_16 in the same group.
	 */
	public static final int PROP_PROTOCOL = makeSubCode(CODE_4, 500);
	public static final int PROP_EMAIL = makeSubCode(CODE_4, 501);
	public static final int PROP_USERNAME = makeSubCode(CODE_4, 502);

	/** Calendar entry fields (evidence: CalendarEntry and LogFormatter use baseValue7OptionN for the same fields). The UID has no such evidence. */
	public static final int APPT_NAME = CODE_7_1;
	/**
	 * Each APPT_ name equals the CODE_7_ value on its right. For example, APPT_DESCRIPTION =
	 * 1055746.
	 */
	public static final int APPT_DESCRIPTION = CODE_7_2;
	public static final int APPT_LOCATION = CODE_7_4;
	public static final int APPT_START = CODE_7_5;
	public static final int APPT_REMINDER = CODE_7_9;
	public static final int APPT_STATUS = CODE_7_10;
	/**
	 * KEY_MEETING_STATE and APPT_STATUS are both CODE_7_10 (1055754). In one map they are a single
	 * entry, and writing either one replaces the other.
	 */
	public static final int KEY_MEETING_STATE = CODE_7_10;
	public static final int APPT_ALL_DAY = CODE_7_11;
	public static final int APPT_ORGANIZER = CODE_7_16;
	public static final int APPT_ATTENDEES = CODE_7_17;
	/**
	 * MEETING_ATTENDEES and APPT_ATTENDEES are the same value, CODE_7_17.
	 */
	public static final int MEETING_ATTENDEES = CODE_7_17;
	public static final int KEY_EXCEPTIONS = CODE_7_26;
	/**
	 * APPT_END is CODE_7_29, numerically far from APPT_START at CODE_7_5. Only the shared group
	 * ties the two together.
	 */
	public static final int APPT_END = CODE_7_29;
	public static final int APPT_NOTES = CODE_7_32;
	/**
	 * APPT_UID = 1055744 + 500 = 1056244. This is above CODE_7_204, so it collides with none of
	 * the numbered CODE_7_ values.
	 */
	public static final int APPT_UID = makeSubCode(CODE_7, 500);

	/** Transaction log entries (evidence: SyncContentHandlerImpl.hasPendingItems reads the same entries under baseValue9Option2 and 3). */
	public static final int CHANGE = CODE_9_2;
	/**
	 * CHANGE_STATE = 1057795, one above CHANGE.
	 */
	public static final int CHANGE_STATE = CODE_9_3;

	/** Mail message and mail address fields. KEY_FIRST_MAIL_KEY is the lowest of them: ProviderPersistenceStore keeps any mail key from it up that has no column of its own. */
	public static final int KEY_MAIL_SUBJECT = makeSubCode(CODE_3, 500);
	/**
	 * The mail keys run consecutively from 1052148 (sub 500) to 1052179 (sub 531) under CODE_3. A
	 * new mail key should take 532 or above, up to 1023, to stay in the group and keep the run
	 * intact.
	 */
	public static final int KEY_MAIL_BODY = makeSubCode(CODE_3, 501);
	public static final int KEY_MAIL_CONTENT_TYPE = makeSubCode(CODE_3, 502);
	public static final int KEY_MAIL_AVAILABLE_CONTENT_TYPES = makeSubCode(CODE_3, 503);
	public static final int KEY_MAIL_DELIVERY_TIME = makeSubCode(CODE_3, 504);
	public static final int KEY_MAIL_UNREAD = makeSubCode(CODE_3, 505);
	public static final int KEY_MAIL_IMPORTANCE = makeSubCode(CODE_3, 506);
	public static final int KEY_MAIL_ORIGINAL_MSG_ID = makeSubCode(CODE_3, 507);
	public static final int KEY_MAIL_ORIGINAL_MSG_ACTION = makeSubCode(CODE_3, 508);
	public static final int KEY_MAIL_FLAGS = makeSubCode(CODE_3, 509);
	public static final int KEY_MAIL_DRAFT = makeSubCode(CODE_3, 510);
	public static final int KEY_MAIL_DELETED = makeSubCode(CODE_3, 511);
	public static final int KEY_MAIL_SENDER = makeSubCode(CODE_3, 512);
	public static final int KEY_MAIL_RECIPIENTS = makeSubCode(CODE_3, 513);
	public static final int KEY_MAIL_RECIPIENT_TO = makeSubCode(CODE_3, 514);
	public static final int KEY_MAIL_RECIPIENT_CC = makeSubCode(CODE_3, 515);
	public static final int KEY_MAIL_RECIPIENT_BCC = makeSubCode(CODE_3, 516);
	public static final int KEY_MAIL_BODY_INFO = makeSubCode(CODE_3, 517);
	public static final int KEY_MAIL_RECIPIENT_INFO_TO = makeSubCode(CODE_3, 518);
	public static final int KEY_MAIL_RECIPIENT_INFO_CC = makeSubCode(CODE_3, 519);
	public static final int KEY_MAIL_RECIPIENT_INFO_BCC = makeSubCode(CODE_3, 520);
	public static final int KEY_MAIL_RECIPIENT_INFO_ALL = makeSubCode(CODE_3, 521);
	public static final int KEY_MAIL_SENT_TIME = makeSubCode(CODE_3, 522);
	public static final int KEY_MAIL_UID = makeSubCode(CODE_3, 523);
	/**
	 * KEY_MEETING_REQUEST is sub 524. CALENDAR_PROPERTY and CALENDAR_ENTRY below both resolve to
	 * it.
	 */
	public static final int KEY_MEETING_REQUEST = makeSubCode(CODE_3, 524);
	public static final int KEY_FOLDER_ID = makeSubCode(CODE_3, 525);
	public static final int KEY_UNKNOWN_ENCODING = makeSubCode(CODE_3, 526);
	/**
	 * KEY_RECORD_ID = 1052175. LOCAL_ID in the feed block is assigned this same value, so the mail
	 * group and the feed store share one record-id entry.
	 */
	public static final int KEY_RECORD_ID = makeSubCode(CODE_3, 527);
	public static final int KEY_MAIL_ADDRESS_ID = makeSubCode(CODE_3, 528);
	public static final int KEY_MAIL_ADDRESS = makeSubCode(CODE_3, 529);
	public static final int KEY_MAIL_ADDRESS_DISPLAY_NAME = makeSubCode(CODE_3, 530);
	public static final int KEY_MAIL_ADDRESS_TYPE = makeSubCode(CODE_3, 531);
	/**
	 * Equal to KEY_MAIL_SUBJECT (1052148). A key placed below sub 500 under CODE_3 would fall
	 * outside the range that starts here.
	 */
	public static final int KEY_FIRST_MAIL_KEY = KEY_MAIL_SUBJECT;
	/**
	 * From here down, each short name is assigned a KEY_MAIL_ value. The short and long forms are
	 * one key, not two.
	 */
	public static final int KEY_SUBJECT = KEY_MAIL_SUBJECT;
	public static final int KEY_BODY = KEY_MAIL_BODY;
	public static final int KEY_CONTENT_TYPE = KEY_MAIL_CONTENT_TYPE;
	public static final int KEY_DELIVERY_TIME = KEY_MAIL_DELIVERY_TIME;
	public static final int KEY_UNREAD = KEY_MAIL_UNREAD;
	public static final int KEY_IMPORTANCE = KEY_MAIL_IMPORTANCE;
	public static final int KEY_ORIGINAL_ID = KEY_MAIL_ORIGINAL_MSG_ID;
	public static final int KEY_ORIGINAL_ACTION = KEY_MAIL_ORIGINAL_MSG_ACTION;
	/**
	 * KEY_FOLLOWUP_STATUS, KEY_RECEIPT_PENDING and KEY_OMIT_RECEIPT take the values of
	 * KEY_MAIL_FLAGS, KEY_MAIL_DRAFT and KEY_MAIL_DELETED. In a shared map, each of these pairs
	 * holds one entry.
	 */
	public static final int KEY_FOLLOWUP_STATUS = KEY_MAIL_FLAGS;
	public static final int KEY_RECEIPT_PENDING = KEY_MAIL_DRAFT;
	public static final int KEY_OMIT_RECEIPT = KEY_MAIL_DELETED;
	public static final int KEY_FROM = KEY_MAIL_SENDER;
	/**
	 * KEY_REPLY_TO resolves to KEY_MAIL_RECIPIENTS (1052161), so it is the same entry as that key.
	 */
	public static final int KEY_REPLY_TO = KEY_MAIL_RECIPIENTS;
	public static final int KEY_TO = KEY_MAIL_RECIPIENT_TO;
	public static final int KEY_CC = KEY_MAIL_RECIPIENT_CC;
	public static final int KEY_BCC = KEY_MAIL_RECIPIENT_BCC;
	public static final int KEY_BODY_INFO = KEY_MAIL_BODY_INFO;
	public static final int KEY_SENT = KEY_MAIL_SENT_TIME;
	public static final int KEY_NATIVE_EMAIL_ID = KEY_MAIL_UID;
	/**
	 * CALENDAR_PROPERTY and CALENDAR_ENTRY are both KEY_MEETING_REQUEST (1052172). Storing one
	 * overwrites the other.
	 */
	public static final int CALENDAR_PROPERTY = KEY_MEETING_REQUEST;
	public static final int CALENDAR_ENTRY = KEY_MEETING_REQUEST;

	/** Sync item, item data and item result fields. */
	public static final int SYNC_ID = makeSubCode(CODE_6, 500);
	public static final int LOCAL_CHANGE_COUNT = makeSubCode(CODE_6, 501);
	public static final int REMOTE_CHANGE_COUNT = makeSubCode(CODE_6, 502);
	public static final int LOCAL_CHANGE_COUNT_START = makeSubCode(CODE_6, 503);
	public static final int UPDATE_TYPE = makeSubCode(CODE_6, 504);
	public static final int ITEM_DATA = makeSubCode(CODE_6, 505);
	public static final int ITEM_DATA_KEY = makeSubCode(CODE_6, 506);
	public static final int PARENT_FOLDER_ID = makeSubCode(CODE_6, 507);
	public static final int SYNC_STRING_ID = makeSubCode(CODE_6, 508);
	public static final int DATA_TYPE = makeSubCode(CODE_6, 509);
	public static final int UPDATE_FLAGS = makeSubCode(CODE_6, 510);
	public static final int UPDATED_AFTER_ERRORS = makeSubCode(CODE_6, 511);
	public static final int DATA_FLAGS = makeSubCode(CODE_6, 512);
	public static final int IS_RESPONSE_END = makeSubCode(CODE_6, 513);
	public static final int ATTACHMENT_LIST = makeSubCode(CODE_6, 514);
	public static final int REQUEST_ID = makeSubCode(CODE_6, 515);
	public static final int UPDATE_PRIORITY = makeSubCode(CODE_6, 516);
	public static final int ITEM_RESULT = makeSubCode(CODE_6, 517);
	/**
	 * Resolves to CODE_9_2 = 1057794, a value in group CODE_9 rather than CODE_6. Code that groups
	 * keys by their upper bits would place ITEM with CHANGE, not with the other sync item keys.
	 */
	public static final int ITEM = CHANGE; // the contacts handler's name for the change a log entry holds (TxLogManager's CHANGE)
	public static final int VALUE = makeSubCode(CODE_6, 519);
	public static final int LABEL = makeSubCode(CODE_6, 520);

	/** Sync package, attachment, partial data, settings and range fields. */
	public static final int Z7_KEY_SYNC_VERSION = makeSubCode(CODE_29, 500);
	public static final int Z7_KEY_SYNC_PACKAGE_TYPE = makeSubCode(CODE_29, 501);
	public static final int Z7_KEY_SYNC_PACKAGE_FLAGS = makeSubCode(CODE_29, 502);
	public static final int Z7_KEY_SYNC_SESSION_ID = makeSubCode(CODE_29, 503);
	public static final int Z7_KEY_SYNC_TRANSACTION_ID = makeSubCode(CODE_29, 504);
	public static final int Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT = makeSubCode(CODE_29, 505);
	public static final int Z7_KEY_SYNC_REMAINING_ITEM_COUNT = makeSubCode(CODE_29, 506);
	public static final int Z7_KEY_SYNC_ITEM_LIST = makeSubCode(CODE_29, 507);
	public static final int Z7_KEY_SYNC_PURGE_LIST = makeSubCode(CODE_29, 508);
	public static final int Z7_KEY_SYNC_FILENAME = makeSubCode(CODE_29, 509);
	public static final int Z7_KEY_SYNC_TITLE = makeSubCode(CODE_29, 510);
	public static final int Z7_KEY_SYNC_CONTENT_TYPE = makeSubCode(CODE_29, 511);
	public static final int Z7_KEY_SYNC_CHECKSUM = makeSubCode(CODE_29, 512);
	public static final int Z7_KEY_SYNC_ETAG = makeSubCode(CODE_29, 513);
	public static final int Z7_KEY_SYNC_ATTACHMENT_DATA_INFO = makeSubCode(CODE_29, 514);
	public static final int Z7_KEY_SYNC_ATTACHMENT_DATA = makeSubCode(CODE_29, 515);
	public static final int Z7_KEY_SYNC_VISIBLE = makeSubCode(CODE_29, 516);
	/**
	 * The partial-data keys (517 to 523) and the attachment transfer keys under CODE_18 are
	 * separate numbers. For example, Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE is not FULL_SIZE.
	 */
	public static final int Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE = makeSubCode(CODE_29, 517);
	public static final int Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE = makeSubCode(CODE_29, 518);
	public static final int Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE = makeSubCode(CODE_29, 519);
	public static final int Z7_KEY_SYNC_PARTIAL_DATA_START_POS = makeSubCode(CODE_29, 520);
	public static final int Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT = makeSubCode(CODE_29, 521);
	public static final int Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX = makeSubCode(CODE_29, 522);
	public static final int Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT = makeSubCode(CODE_29, 523);
	public static final int Z7_KEY_SYNC_SETTINGS_INDEX = makeSubCode(CODE_29, 524);
	public static final int Z7_KEY_SYNC_SETTINGS_MODE = makeSubCode(CODE_29, 525);
	public static final int Z7_KEY_SYNC_SETTINGS_STATE = makeSubCode(CODE_29, 526);
	public static final int Z7_KEY_SYNC_SETTINGS_LEVEL = makeSubCode(CODE_29, 527);
	public static final int Z7_KEY_SYNC_SETTINGS_PRIORITY = makeSubCode(CODE_29, 528);
	public static final int Z7_KEY_SYNC_SETTINGS_COUNT = makeSubCode(CODE_29, 529);
	public static final int Z7_KEY_SYNC_SETTINGS_CODE = makeSubCode(CODE_29, 530);
	public static final int Z7_KEY_SYNC_SETTINGS_TOTAL = makeSubCode(CODE_29, 531);
	public static final int Z7_KEY_SYNC_SETTINGS_TIMESTAMP = makeSubCode(CODE_29, 532);
	public static final int Z7_KEY_RANGE_NAME = makeSubCode(CODE_29, 533);
	public static final int Z7_KEY_RANGE_TYPE = makeSubCode(CODE_29, 534);
	public static final int Z7_KEY_RANGE_OFFSET = makeSubCode(CODE_29, 535);
	public static final int Z7_KEY_RANGE_LENGTH = makeSubCode(CODE_29, 536);
	public static final int Z7_KEY_RANGE_LIMIT = makeSubCode(CODE_29, 537);

	/** Presence, contact, chat, event and profile fields. An instant message is an Event whose text is its LOCATION (ClientInstantMessagingService logs data.getLocation() as its text), so IM_BODY is LOCATION. */
	public static final int ALIAS = makeSubCode(CODE_8, 500);
	public static final int ACCOUNT_EMAIL = makeSubCode(CODE_8, 501);
	public static final int DATE = makeSubCode(CODE_8, 502);
	public static final int SEQUENCE = makeSubCode(CODE_8, 503);
	public static final int BODY = makeSubCode(CODE_8, 504);
	public static final int RANK = makeSubCode(CODE_8, 505);
	public static final int SCORE = makeSubCode(CODE_8, 506);
	public static final int ACCOUNT_TAGS = makeSubCode(CODE_8, 507);
	public static final int ACTIVE = makeSubCode(CODE_8, 508);
	public static final int ATTACHMENT = makeSubCode(CODE_8, 509);
	public static final int FOOTER = makeSubCode(CODE_8, 510);
	public static final int SUBJECT = makeSubCode(CODE_8, 511);
	public static final int AVATAR = makeSubCode(CODE_8, 512);
	public static final int STATUS_MESSAGE = makeSubCode(CODE_8, 513);
	public static final int TITLE = makeSubCode(CODE_8, 514);
	/**
	 * LOCATION (1057283) is shared by IM_BODY and FOLDER_PATH. One map cannot hold separate values
	 * for those three names.
	 */
	public static final int LOCATION = makeSubCode(CODE_8, 515);
	public static final int ITEMS = makeSubCode(CODE_8, 516);
	public static final int OPTIONS_ENABLED = makeSubCode(CODE_8, 517);
	public static final int PRESENCE_ADDRESS = makeSubCode(CODE_8, 518);
	public static final int ENABLED = makeSubCode(CODE_8, 519);
	public static final int MODE = makeSubCode(CODE_8, 520);
	public static final int RETRIES = makeSubCode(CODE_8, 521);
	public static final int NICKNAME = makeSubCode(CODE_8, 522);
	public static final int EMAIL = makeSubCode(CODE_8, 523);
	public static final int PHONE = makeSubCode(CODE_8, 524);
	public static final int BIRTHDAY = makeSubCode(CODE_8, 525);
	public static final int TAGS = makeSubCode(CODE_8, 526);
	public static final int NOTE = makeSubCode(CODE_8, 527);
	public static final int VERIFIED = makeSubCode(CODE_8, 528);
	public static final int LEVEL = makeSubCode(CODE_8, 529);
	public static final int ADDRESS = makeSubCode(CODE_8, 530);
	public static final int MEMBERS = makeSubCode(CODE_8, 531);
	public static final int COUNT = makeSubCode(CODE_8, 532);
	/**
	 * An alias rather than a new number. Writing IM_BODY replaces any LOCATION entry in the same
	 * map.
	 */
	public static final int IM_BODY = LOCATION;

	/** Instant messaging roster entry, login and folder fields. The roster copies every attribute but its id (ID_ATTRIBUTE, KEY_EXCLUDED): the local row id, which RosterEntry keeps at 4096. The presence keys are those a Chat sets, and a received Event is read back as an ImSettings, so the sender, text and date keys are the Event's. */
	public static final int ID_ATTRIBUTE = 4096;
	/**
	 * IM_SETTINGS = 1074176 + 501 = 1074677. Sub-numbers 500, 505 to 508, 513, 516 and 518 are
	 * left free under CODE_25, because the names at those positions are aliases of other keys.
	 */
	public static final int IM_SETTINGS = makeSubCode(CODE_25, 501);
	public static final int AUTO_LOGIN_TIMEOUT = makeSubCode(CODE_25, 502);
	public static final int SAVE_PASSWORD = makeSubCode(CODE_25, 503);
	public static final int PRESENCE_LIST = makeSubCode(CODE_25, 504);
	/**
	 * PRESENCE_CODE, KEY_EXCLUDED and ID_ATTRIBUTE are all 4096. The presence state, text and
	 * timestamp names resolve to the CODE_8 keys SEQUENCE, BODY and DATE.
	 */
	public static final int PRESENCE_CODE = ID_ATTRIBUTE;
	public static final int PRESENCE_STATE = SEQUENCE;
	public static final int PRESENCE_TEXT = BODY;
	public static final int PRESENCE_TIMESTAMP = DATE;
	public static final int RESOURCE_MAP = makeSubCode(CODE_25, 509);
	public static final int AUTO_LOGIN_KEY = makeSubCode(CODE_25, 510);
	public static final int SAVE_PASSWORD_KEY = makeSubCode(CODE_25, 511);
	public static final int PASSWORD_KEY = makeSubCode(CODE_25, 512);
	/**
	 * FOLDER_SYNC_KEY, FOLDER_DATE and FOLDER_PATH are the CODE_8 keys TITLE, DATE and LOCATION. A
	 * folder stored in the same map as an event shares those three entries with it.
	 */
	public static final int FOLDER_SYNC_KEY = TITLE;
	public static final int FOLDER_ACCOUNT = makeSubCode(CODE_25, 514);
	public static final int FOLDER_TOKEN = makeSubCode(CODE_25, 515);
	/**
	 * FOLDER_DATE and PRESENCE_TIMESTAMP are both DATE (1057270), so both names read one entry.
	 */
	public static final int FOLDER_DATE = DATE;
	public static final int FOLDER_NAME = makeSubCode(CODE_25, 517);
	public static final int FOLDER_PATH = LOCATION;
	public static final int FIELD_TRANSPORT = makeSubCode(CODE_25, 519);
	public static final int FIELD_ENCODING = makeSubCode(CODE_25, 520);
	public static final int FIELD_PRIORITY = makeSubCode(CODE_25, 521);
	public static final int FIELD_HEADERS = makeSubCode(CODE_25, 522);
	public static final int STORE_PASSWORD = makeSubCode(CODE_25, 523);
	/**
	 * Equal to ID_ATTRIBUTE (4096), so a test against KEY_EXCLUDED picks out the same key as
	 * ID_ATTRIBUTE and PRESENCE_CODE.
	 */
	public static final int KEY_EXCLUDED = ID_ATTRIBUTE;

	/** Attachment transfer fields. */
	public static final int FILE_NAME = makeSubCode(CODE_18, 500);
	public static final int FULL_SIZE = makeSubCode(CODE_18, 501);
	public static final int EST_SIZE = makeSubCode(CODE_18, 502);
	public static final int STORE_INDEX = makeSubCode(CODE_18, 503);
	public static final int REFERENCE_ID = makeSubCode(CODE_18, 504);
	public static final int ESTIMATED_SIZE = makeSubCode(CODE_18, 505);
	public static final int FILE_SIZE = makeSubCode(CODE_18, 506);
	/**
	 * KEY_SYNC_ID (1067515) differs from SYNC_ID under CODE_6 (1055220). The two names address
	 * different entries.
	 */
	public static final int KEY_SYNC_ID = makeSubCode(CODE_18, 507);

	/** Feed fields. */
	public static final int FEED_LINK = makeSubCode(CODE_10, 500);
	/**
	 * FOLDER_ID (1059317) is not KEY_FOLDER_ID (1052173) from the mail group; the two are separate
	 * keys.
	 */
	public static final int FOLDER_ID = makeSubCode(CODE_10, 501);
	public static final int SEARCH_QUERY = makeSubCode(CODE_10, 502);
	public static final int SEARCH_START = makeSubCode(CODE_10, 503);
	public static final int SEARCH_COUNT = makeSubCode(CODE_10, 504);
	public static final int FEED_SEARCH_LINK = makeSubCode(CODE_10, 505);
	public static final int FEED_SEARCH_TITLE = makeSubCode(CODE_10, 506);
	public static final int LOCAL_ID = KEY_RECORD_ID; // the feed store's name for the record id the persistence store reads
	public static final int SYNC_STATE = makeSubCode(CODE_10, 508);
	/** A feed channel's and item's own fields, as the feed provider's columns. */
	public static final int FEED_SITE_LINK = makeSubCode(CODE_10, 509);
	public static final int FEED_LANGUAGE = makeSubCode(CODE_10, 510);
	public static final int FEED_COPYRIGHT = makeSubCode(CODE_10, 511);
	public static final int FEED_IMAGE_URL = makeSubCode(CODE_10, 512);
	public static final int FEED_IS_NEW = makeSubCode(CODE_10, 513);
	public static final int FEED_TTL = makeSubCode(CODE_10, 514);
	public static final int FEED_CATEGORIES = makeSubCode(CODE_10, 515);
	public static final int FEED_SUB_DATE = makeSubCode(CODE_10, 516);
	public static final int FEED_LAST_BUILD_DATE = makeSubCode(CODE_10, 517);
	public static final int FEED_TITLE = makeSubCode(CODE_10, 518);
	public static final int FEED_DESCRIPTION = makeSubCode(CODE_10, 519);
	public static final int FEED_IS_UNREAD = makeSubCode(CODE_10, 520);

	/** Ping push messages. The service descriptor and key are the protocol keys 20 and 15 (evidence: PingTracker and CallbackDispatcher.sendPingResult put and read them under 20 and 15). */
	public static final int SERVICE_DESCRIPTOR = 20;
	public static final int SERVICE_KEY = 15;
	/**
	 * PING_MESSAGE_LIST = 1053696 + 500 = 1054196, above CODE_5_4, under group CODE_5.
	 */
	public static final int PING_MESSAGE_LIST = makeSubCode(CODE_5, 500);
	public static final int BINARY_PAYLOAD = makeSubCode(CODE_5, 501);
	public static final int TEXT_PAYLOAD = makeSubCode(CODE_5, 502);

	/** Provisioning: the client parameters of the profile (key 19), and account arguments. The email address is protocol key 12 (evidence: ServiceAdapter puts the address under 12 with the comment "email address"). */
	public static final int EMAIL_ADDRESS_KEY = 12;
	public static final int LOGIN_EMAIL_KEY = 12;
	/**
	 * The client parameter keys run from 1068532 (sub 500) to 1068547 (sub 515) under CODE_19.
	 * That is above CODE_19_1 and CODE_19_2, so they do not overlap.
	 */
	public static final int CONTENT_E_SOFTWARE = makeSubCode(CODE_19, 500);
	public static final int CONTENT_E_VERSION = makeSubCode(CODE_19, 501);
	public static final int CONTENT_MEANINGS = makeSubCode(CODE_19, 502);
	public static final int CONTENT_TRUSTED = makeSubCode(CODE_19, 503);
	public static final int CONTENT_MEANING = makeSubCode(CODE_19, 504);
	public static final int CONTENT_STYLE = makeSubCode(CODE_19, 505);
	public static final int CONTENT_REPLY = makeSubCode(CODE_19, 506);
	public static final int CONTENT_SETTING = makeSubCode(CODE_19, 507);
	public static final int CONTENT_SERIES = makeSubCode(CODE_19, 508);
	public static final int CONTENT_ANY = makeSubCode(CODE_19, 509);
	public static final int CONTENT_RESOURCE = makeSubCode(CODE_19, 510);
	public static final int CONTENT_PHONE = makeSubCode(CODE_19, 511);
	public static final int CONTENT_SIGN_ON = makeSubCode(CODE_19, 512);
	/**
	 * CONTENT_TYPE (1068545) is a different number from KEY_CONTENT_TYPE (1052150) in the mail
	 * group. The two keys are not interchangeable.
	 */
	public static final int CONTENT_TYPE = makeSubCode(CODE_19, 513);
	public static final int BRAND_OVERRIDE_KEY = makeSubCode(CODE_19, 514);
	public static final int AUTH_TOKEN_KEY = makeSubCode(CODE_19, 515);


	/**
	 * Returns true for a null address, so callers that pass null are not turned away here. For a
	 * non-null address it tests the instance id. For example, ids 3 and 17 give true, while 4, 9,
	 * 14, 15 and 18 give false. Negative ids give true, since only values above 17 are caught by
	 * the range test.
	 */
	public static boolean isAllowedDevice(TransportAddress address) {
		if (address != null && (address.getInstanceId() > 17
				|| address.getInstanceId() == 4
				|| address.getInstanceId() == 9
				|| address.getInstanceId() == 14
				|| address.getInstanceId() == 15)) {
			// Reached when the id is above 17 or is one of 4, 9, 14 or 15. Both the range test and
			// the list of single ids lead here.
			return false;
		}
		// Covers null and every id from 17 down that is not 4, 9, 14 or 15, including 0 and
		// negative ids.
		return true;
	}
}
