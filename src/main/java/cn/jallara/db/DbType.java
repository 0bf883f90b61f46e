package cn.jallara.db;

/**
 * UNKNOWN covers every driver class that DB.setDriver does not recognise.
 */
public enum DbType {
	/** 未知数据库 **/
	UNKNOWN,
	/** Oracle数据库 **/
	ORACLE,
	/** MySQL数据库 **/
	MYSQL,
	/** MS SQLServer 数据库 **/
	SQLSERVER,
	/** PostgreSQL 数据库 **/
	POSTGRESQL,
	/** IBM DB2 数据库 **/
	DB2,
	/** Sybase 数据库 **/
	SYBASE,
	/** Paradox 数据库 **/
	PARADOX,
	/** Microsoft Access 数据库 **/
	ACCESS
}
