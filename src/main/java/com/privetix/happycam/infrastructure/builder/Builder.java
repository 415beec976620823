package com.privetix.happycam.infrastructure.builder;

/**
 * 构造器（抽象）
 */

public abstract class Builder {
}
