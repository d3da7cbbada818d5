package app.browser;

import com.motorola.io.file.FileConnection;
import com.motorola.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

// IO файл
public final class FileStore2 implements FileStore {

    private String path  = "";
    private FileConnection connection;

    public final void openStore(String path) {
        this.path=path;
    }

    public final void closeStore() {
        try {
            connection.close();
        } catch (Throwable t) {}
        connection=null;
    }

    private final void openConnection(int mode) {
        closeStore();
        try {
            connection=(FileConnection)Connector.open("file:///"+path, mode);
        } catch (Throwable t) {
            connection=null;
        }
    }

    public final String getName() {
        return path;
    }

    public final boolean create() {
        boolean r=false;
        openConnection(2);
        try {
            connection.create();
            r=true;
        } catch (Throwable t) {}
        closeStore();
        return r;
    }

    public final boolean writeBytes(byte[] data) {
        return writeRange(data, 0, data.length);
    }

    public final boolean writeRange(byte[] data, int offset, int length) {
        boolean r=false;
        openConnection(3);
        try {
            if (connection.exists()) {
                connection.delete();
            }
            connection.create();
            OutputStream o=connection.openOutputStream();
            o.write(data, offset, length);
            o.flush();
            o.close();
            r=true;
        } catch (Throwable t) {}
        closeStore();
        return r;
    }

    public final void setCompressed(boolean compressed) {
        openConnection(2);
        try {
            connection.setWriteable(compressed);
        } catch (Throwable t) {}
        closeStore();
    }

    public final void setAutoFlush(boolean autoFlush) {}

    public final void setFlushing(boolean flushing) {
        openConnection(2);
        try {
            connection.setHidden(flushing);
        } catch (Throwable t) {}
        closeStore();
    }

    public final boolean setWritable(boolean check) {
        try {
            if (!StringUtils.isFilePath(path)) {
                boolean r=deleteRecursive(path);
                closeStore();
                return r;
            }
            if (check) {

                Globals.$initclass();
                Globals.fileOperation.progress.runOnUi(Globals.getText(15), path);
                Globals.$initclass();
                if (Globals.fileOperation.cancelled) {
                    closeStore();
                    return false;
                }
            }
            openConnection(2);
            boolean r=connection.delete();
            closeStore();
            return r;
        } catch (Throwable t) {
            closeStore();
            return false;
        }
    }

    private boolean deleteRecursive(String file) {
        try {
            Globals.$initclass();
            Globals.fileOperation.progress.runOnUi(Globals.getText(15), file);
            Globals.$initclass();
            if (Globals.fileOperation.cancelled) return false;

            FileConnection con= (FileConnection)Connector.open("file:///"+file);
            String[] array=StringUtils.withPrefix(con.list("*", true), file);
            con.close();

            for (int i=0;i<array.length;i++) {
                Globals.$initclass();
                Globals.fileOperation.progress.runOnUi(Globals.getText(15), array[i]);

                Globals.$initclass();
                if (Globals.fileOperation.cancelled) return false;
                con= (FileConnection)Connector.open("file:///"+array[i]);

                if (!StringUtils.isFilePath("file:///"+array[i])) {
                    con.close();
                    if (!deleteRecursive(array[i])) return false;
                } else {
                    con.delete();
                    con.close();
                }
            }

            Globals.$initclass();
            Globals.fileOperation.progress.runOnUi(Globals.getText(15), file);

            Globals.$initclass();
            if (Globals.fileOperation.cancelled) return false;
            deleteRecord(file);
            return true;

        } catch (Exception e) {
            return false;
        }
    }


    public final String[] listNames() {
        String[] names=StringUtils.withPrefix(FileSystemRegistry.listRoots(), "");
        for (int i=0;i<names.length;i++) {
            names[i]=names[i].substring(1);
        }
        return names;
    }

    public final long getCapacity() {
        long r=0;
        try {
            openConnection(1);
            long size=connection.fileSize();
            InputStream i=connection.openInputStream();
            i.skip(size-4);
            r=i.read()+(i.read()<<8)+(i.read()<<16);
            i.close();
            closeStore();
        } catch (Throwable t) {
            r=-1;
        }
        return r;
    }

    public final boolean isOpen() {
        boolean r=false;
        openConnection(1);
        try {
            r=connection.canRead();
        } catch (Exception e) {}
        closeStore();
        return r;
    }

    public final boolean isWritable() {
        boolean r=false;
        openConnection(1);
        try {
            r=connection.canWrite();
        } catch (Throwable t) {}
        closeStore();
        return r;
    }

    public final boolean isReadable() {
        boolean r=false;
        openConnection(2);
        try {
            connection.mkdir();
            r=true;
        } catch (Throwable t) {}
        closeStore();
        return r;
    }

    public final boolean isLocked() {
        boolean r=false;
        openConnection(1);
        try {
            r=connection.isHidden();
        } catch (Throwable t) {}
        closeStore();
        return r;
    }

    public final long getUsedSpace(boolean deep) {
        long r=-1;
        openConnection(1);
        try {
            r=connection.directorySize(true);
        } catch (Throwable t) {}
        closeStore();
        return r;
    }

    public final long getFreeMemory() {
        long r=-1;
        openConnection(1);
        try {
            r=connection.fileSize();
        } catch (Throwable t) {}
        closeStore();
        return r;
    }

    public final boolean exists2() {
        boolean r=false;
        openConnection(1);
        if (connection!=null) {
            r=connection.exists();
            closeStore();
        }
        return r;
    }

    public final long getSize2() {
        long r=-1;
        openConnection(1);
        if (connection!=null) {
            r=connection.lastModified();
            closeStore();
        }
        return r;
    }

    public final long getLastModified2() {
        long r=-1;
        openConnection(1);
        if (connection!=null) {
            r=connection.availableSize();
            closeStore();
        }
        return r;
    }

    public final long getRecordSize2() {
        long r=-1;
        openConnection(1);
        if (connection!=null) {
            r=connection.totalSize();
            closeStore();
        }
        return r;
    }

    public final String[] listRecords() {
        String[] r=null;
        openConnection(1);
        try {
            r=StringUtils.withPrefix(connection.list("*", Globals.includeHidden), "");
        } catch (Throwable t) {
            r=new String[0];
        }
        closeStore();
        return r;
    }

    public final boolean removeByName(String name) {
        boolean r=false;
        openConnection(2);
        try {
            connection.rename(name);
            r=true;
        } catch (Throwable t) {}
        closeStore();
        return r;
    }

    public final int addRecord(String name, String to, boolean move) {
        FileConnection con=null;
        FileConnection src;
        try {
            Globals.$initclass();
            Globals.fileOperation.progress.runOnUi(Globals.getText(move?184:173), name);

            Globals.$initclass();
            if (Globals.fileOperation.cancelled) return 3;
            src=(FileConnection)Connector.open("file:///"+name, 1);
            if (!src.exists()) throw new Exception();

            if (!StringUtils.isFilePath(name)) {
                con=(FileConnection)Connector.open("file:///"+to);
                if (con.exists() && StringUtils.isFilePath(to)) {
                    int i=StringUtils.askOverwrite(name, src.fileSize(), to, con.fileSize());
                    if (i==1) con.delete();
                    else {
                        closeQuietly(con);
                        closeQuietly(src);
                        return i;
                    }
                }
                if (!con.exists()) con.mkdir();
                closeQuietly(con);
                closeQuietly(src);

                int code=0;
                try {
                    con= (FileConnection)Connector.open("file:///"+name, 1);
                    String[] array=StringUtils.withPrefix(con.list("*", true), "");
                    con.close();
                    code=1;

                    for (int i=0;i<array.length;i++) {
                        if (code!=1 && code!=2) break;

                        Globals.$initclass();
                        if (Globals.fileOperation.cancelled) break;

                        code=addRecord(name+array[i], to+array[i], move);
                        if (move && code==1) deleteRecord(name+array[i]);
                    }
                } catch (Exception e) {}

                if (move) deleteRecord(name);
                return code;
            }
        } catch (Exception e) {
            return 0;
        }

        try {
            con=(FileConnection)Connector.open("file:///"+to);
            if (con.exists() && StringUtils.isFilePath(to)) {
                int i=StringUtils.askOverwrite(name, src.fileSize(), to, con.fileSize());
                if (i!=1) {
                    closeQuietly(con);
                    closeQuietly(src);
                    return i;
                }
                con.truncate(0);
            } else con.create();

            InputStream in=src.openInputStream();
            OutputStream out=con.openOutputStream();
            Globals.copy(in, out, (int)src.fileSize());
            out.close();
            in.close();
        } catch (Exception e) {
            closeQuietly(con);
            closeQuietly(src);
            return 0;
        } catch (Throwable t) {
            closeQuietly(con);
            closeQuietly(src);
            throw t;
        }
        closeQuietly(con);
        closeQuietly(src);
        if (move) deleteRecord(name);
        return 1;
    }

    public final boolean deleteRecord(String name) {
        FileConnection con=null;
        try {
            con=(FileConnection)Connector.open("file:///"+name);
            con.delete();
            return true;
        } catch (Exception e) {
            return false;
        }
        finally {
            closeQuietly(con);
        }
    }

    public final byte[] readAll() {
        byte[] r;
        openConnection(1);
        try {
            long l=connection.fileSize();
            InputStream i=connection.openInputStream();
            r=new byte[(int)l];
            new DataInputStream(i).readFully(r);
            i.close();
        } catch (Throwable t) {
             r=null;
        }
        closeStore();
        return r;
    }
	
	public final InputStream openInputStream() {
		InputStream i=null;
		openConnection(Connector.READ);
		try {
			i=connection.openInputStream();
		} catch (Throwable t) {}
		return i;
	}

	public final OutputStream openOutput(long l) {
		OutputStream o=null;
		try {
			openConnection(Connector.WRITE);
			o=connection.openOutputStream(l);
		} catch (Exception e) {}
		return o;
	}

    public final InputStream openStream() {
        InputStream r;
        try {
            int l= (int)getCapacity();
            openConnection(1);
            r=new SizedInputStream(connection.openInputStream(), l);
        } catch (Throwable t) {
            r=null;
        }
        return r;
    }

    private static void closeQuietly(FileConnection con) {
        try {
            con.close();
        } catch (Exception e) {}
    }


    private FileConnection p;

    public final boolean renameRecord(String theURL) throws IOException {
        if ((p=(FileConnection)Connector.open(theURL, Connector.READ_WRITE))!=null) return true;
        return false;
    }

    public final long getVersion() {
        return p.availableSize();
    }

    public final long getTimestamp() throws IOException {
        return p.fileSize();
    }

    public final boolean isClosed() {
        return p.exists();
    }

    public final void flush() throws IOException {
        p.delete();
    }

    public final void reset() throws IOException {
        p.create();
    }

    public final void compact() throws IOException {
        p.close();
    }

	public final OutputStream openOutputAt(long l) throws IOException {
		return p.openOutputStream();
	}

}
