/*
 * A static initializer adds a BouncyCastleProvider when no JCA provider named SYNONOR is
 * registered, before subclass methods ask for that provider by name.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * PKI核心基础类
 */
public class BasePKICore {

	static{
		// 未注册MCSCA安全提供者时进行注册
		if(Security.getProvider("SYNONOR")==null){
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
