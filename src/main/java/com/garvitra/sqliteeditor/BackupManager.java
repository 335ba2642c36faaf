package com.garvitra.sqliteeditor;

class BackupManager
{
	void show()
	{
	}
}
