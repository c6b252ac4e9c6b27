package com.rentevio.media;

public final class R {}
