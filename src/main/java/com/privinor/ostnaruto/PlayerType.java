package com.privinor.ostnaruto;

/**
 * Kind of player a screen uses.
 */
enum PlayerType
{
	STREAM
}
