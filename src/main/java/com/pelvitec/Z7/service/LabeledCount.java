package com.pelvitec.Z7.service;

final class LabeledCount {
    String label;
    int count;
}
