package rs.core.data;

parcelable ScriptResult;
