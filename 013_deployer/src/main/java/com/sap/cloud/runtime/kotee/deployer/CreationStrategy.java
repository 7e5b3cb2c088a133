/*
 * Says whether a resource is created lazily or eagerly.
 */
package com.sap.cloud.runtime.kotee.deployer;

enum CreationStrategy {

	LAZY, EAGER
}
