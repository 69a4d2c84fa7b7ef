// Stand-in for DataFixerUpper's DynamicOps (called members only: conversion between formats).
package com.mojang.serialization;

public interface DynamicOps<T> {

    /** Converts a value of this format into the format of {@code outOps}. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    /** The ops that actually read and write values (for wrappers such as RegistryOps). */
    default DynamicOps<T> unwrap() {
        return this;
    }
}
