// Stand-in for an obfuscated outside analytics class: only its static instance is read.
package com.squareup.a;

public class a
{
	public static final a a = new a();
}
