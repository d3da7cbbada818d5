package app.browser;

import java.io.DataInputStream;
import java.io.OutputStream;
import javax.microedition.io.StreamConnection;

public final class PageWriter extends OutputStream implements Runnable {
    public int bytesRead;
    public int bytesWritten;
    public boolean ready;
    boolean cancelled;
    boolean cancelled2;
    public boolean secure;
    public boolean connected2;
    public boolean active;
    public boolean ready2;
    public static boolean debugMode;
    private AppController session;
    public BrowserPage session2;
    private StreamConnection connection;
    private static DataInputStream input;
    private short lastKey;
    private int cursorX;
    public int[] buffer4;
    private String title;
    private int currentColor;
    public int fontSize;
    public boolean dirty;
    public SoftButton activePanel;
    public SoftButton commandRight;
    public int longestLine;
    private FormField currentItem;
    public int phase;
    public static boolean pending;
    public boolean aborted;

    // z is true when the entry comes from the FTP client, false when it comes from the local listing
    private TagReader showFileInfo() {
        boolean z;
        if (!(z = !this.session2.currentPage.cancelled)) {
            Globals.$initclass();
            if (Globals.currentListing == null) {
                return null;
            }
        }
        this.phase = 2;
        this.cancelled = !z;
        this.cancelled2 = z;
        boolean z4 = false;
        if (z) {
            Globals.$initclass();
            if (Globals.ftpClient.selectedFile.equals("..")) {
                Globals.$initclass();
                if (!Globals.ftpClient.hasQueued) {
                    z4 = true;
                }
            }
        } else {
            Globals.$initclass();
            if (Globals.currentListing.currentName.equals("..")) {
                Globals.$initclass();
                if (!Globals.currentListing.hasItems) {
                    z4 = true;
                }
            }
        }
        boolean z5 = z4;
        if (z) {
            Globals.$initclass();
            String str = Globals.ftpClient.selectedFile;
            Globals.$initclass();
            Globals.previousName = str;
        } else {
            Globals.$initclass();
            String str2 = Globals.currentListing.currentName;
            Globals.$initclass();
            Globals.previousPath = str2;
        }
        SoftButton softButton;
        if (!z) {
            Globals.$initclass();
            if (Globals.accessMode == 4 || z5) {
                AppController.$initclass();
                softButton = AppController.listAction;
            } else {
                Globals.$initclass();
                softButton = Globals.defaultAction;
            }
        } else {
            Globals.$initclass();
            softButton = Globals.defaultAction;
        }
        this.activePanel = softButton;
        Globals.$initclass();
        this.commandRight = Globals.homeAction;
        String path;
        if ((path = getPath()) != null) {
            if (z) {
                int parseNumber;
                if ((parseNumber = Globals.parseNumber(getQueryParam(path, "c"), -1)) != -1) {
                    Globals.$initclass();
                    Globals.ftpClient.transfer(parseNumber);
                }
            } else {
                Globals.$initclass();
                Globals.currentListing.setSort(hasQueryParam(path, "h"), hasQueryParam(path, "w"), hasQueryParam(path, "r"));
            }
            return null;
        }
        shouldWrap(257, 53262);
        if (z) {
            Globals.$initclass();
            if (Globals.ftpClient.hasQueued) {
                String localize = Globals.localize(375);
                StringBuffer stringBuffer = new StringBuffer();
                Globals.$initclass();
                StringBuffer append = stringBuffer.append(Globals.pathPrefix);
                Globals.$initclass();
                writeLabeledLine(localize, append.append(String.valueOf(Globals.ftpClient.queuedFiles.size())).append(Globals.localize(450)).toString(), false);
            } else {
                writeLabel(new StringBuffer().append(Globals.localize(375)).append(": ").toString(), 1);
                StringBuffer stringBuffer2 = new StringBuffer();
                Globals.$initclass();
                StringBuffer append2 = stringBuffer2.append(Globals.pathPrefix);
                Globals.$initclass();
                writeOp(0, "", append2.append(Globals.ftpClient.selectedFile).toString());
            }
        } else {
            Globals.$initclass();
            FileStore fileStore = Globals.fileStore;
            StringBuffer stringBuffer3 = new StringBuffer();
            Globals.$initclass();
            StringBuffer append3 = stringBuffer3.append(Globals.currentListing.getPrefix());
            Object fileListing;
            if (z5) {
                Globals.$initclass();
                if (Globals.currentListing.hasItems) {
                    Globals.$initclass();
                    fileListing = Globals.currentListing.items.elementAt(0);
                } else {
                    fileListing = "";
                }
            } else {
                Globals.$initclass();
                fileListing = Globals.currentListing.currentName;
            }
            fileStore.openStore(append3.append(fileListing).toString());
            Globals.$initclass();
            if (Globals.currentListing.hasItems) {
                String localize2 = Globals.localize(375);
                StringBuffer stringBuffer4 = new StringBuffer();
                Globals.$initclass();
                StringBuffer append4 = stringBuffer4.append(Globals.currentListing.getPrefix());
                Globals.$initclass();
                writeLabeledLine(localize2, append4.append(String.valueOf(Globals.currentListing.items.size())).append(Globals.localize(450)).toString(), false);
            } else {
                writeLabel(new StringBuffer().append(Globals.localize(375)).append(": ").toString(), 1);
                StringBuffer stringBuffer5 = new StringBuffer();
                Globals.$initclass();
                StringBuffer append5 = stringBuffer5.append(Globals.currentListing.getPrefix());
                Globals.$initclass();
                writeOp(0, "", append5.append(Globals.currentListing.currentName).toString());
            }
        }
        int i = 0;
        writeByte(66);
        long fileSize = 0;
        StringBuffer stringBuffer6 = new StringBuffer(0);
        if (z) {
            Globals.$initclass();
            if (Globals.ftpClient.hasQueued) {
                while (true) {
                    Globals.$initclass();
                    if (i >= Globals.ftpClient.queuedFiles.size()) {
                        break;
                    }
                    Globals.$initclass();
                    FtpClient ftpClient = Globals.ftpClient;
                    Globals.$initclass();
                    fileSize += ftpClient.getFileSize((String) Globals.ftpClient.queuedFiles.elementAt(i));
                    i++;
                }
            } else {
                Globals.$initclass();
                FtpClient ftpClient2 = Globals.ftpClient;
                Globals.$initclass();
                fileSize = ftpClient2.getFileSize(Globals.ftpClient.selectedFile);
            }
        } else {
            Globals.$initclass();
            if (Globals.currentListing.hasItems) {
                while (true) {
                    Globals.$initclass();
                    if (i >= Globals.currentListing.items.size()) {
                        break;
                    }
                    Globals.$initclass();
                    FileStore fileStore2 = Globals.fileStore;
                    Globals.$initclass();
                    StringBuffer append6 = stringBuffer6.append(Globals.currentListing.getPrefix());
                    Globals.$initclass();
                    fileStore2.openStore(append6.append((String) Globals.currentListing.items.elementAt(i)).toString());
                    fileSize += FileUtil.fileSize(stringBuffer6.toString());
                    stringBuffer6.setLength(0);
                    i++;
                }
            } else {
                Globals.$initclass();
                FileStore fileStore3 = Globals.fileStore;
                Globals.$initclass();
                StringBuffer append7 = stringBuffer6.append(Globals.currentListing.getPrefix());
                Globals.$initclass();
                fileStore3.openStore(append7.append(Globals.currentListing.currentName).toString());
                fileSize = FileUtil.fileSize(stringBuffer6.toString());
            }
        }
        stringBuffer6.setLength(0);
        writeLabeledLine(Globals.localize(80), stringBuffer6.append(Globals.formatSize(fileSize)).append(" (").append(fileSize).append(Globals.localize(292)).append(')').toString(), false);
        stringBuffer6.setLength(0);
        if (!z) {
            Globals.$initclass();
            if (Globals.accessMode != 4) {
                boolean showAttributes = true;
                if (z5) {
                    Globals.$initclass();
                    showAttributes = Globals.currentListing.hasItems;
                }
                if (showAttributes) {
                    writeLabeledLine(Globals.localize(376), "", false);
                    writeByte(66);
                    Globals.$initclass();
                    writeCheckbox("h", 377, Globals.fileStore.isHidden());
                    Globals.$initclass();
                    writeCheckbox("w", 378, !Globals.fileStore.canWrite());
                    Globals.$initclass();
                    if (Globals.deviceType == 3) {
                        Globals.$initclass();
                        writeCheckbox("r", 521, !Globals.fileStore.canRead());
                    }
                }
            }
        } else {
            boolean showPermissions = true;
            if (z5) {
                Globals.$initclass();
                showPermissions = Globals.ftpClient.hasQueued;
            }
            if (showPermissions) {
                Globals.$initclass();
                String str3;
                if (Globals.ftpClient.hasQueued) {
                    str3 = "---------";
                } else {
                    Globals.$initclass();
                    FtpClient ftpClient3 = Globals.ftpClient;
                    Globals.$initclass();
                    str3 = ftpClient3.getEntryField(Globals.ftpClient.selectedFile, 3);
                }
                String str4 = str3;
                writeLabeledLine(Globals.localize(376), str4, false);
                writeByte(66);
                writeOp(1, "c", FtpClient.permissionsToOctal(str4));
                writeByte(66);
                Globals.$initclass();
                String str5;
                if (Globals.ftpClient.hasQueued) {
                    str5 = "";
                } else {
                    Globals.$initclass();
                    FtpClient ftpClient4 = Globals.ftpClient;
                    Globals.$initclass();
                    str5 = ftpClient4.getEntryField(Globals.ftpClient.selectedFile, 4);
                }
                writeLabeledLine("Owner", str5, false);
                writeByte(66);
                Globals.$initclass();
                String str6;
                if (Globals.ftpClient.hasQueued) {
                    str6 = "";
                } else {
                    Globals.$initclass();
                    FtpClient ftpClient5 = Globals.ftpClient;
                    Globals.$initclass();
                    str6 = ftpClient5.getEntryField(Globals.ftpClient.selectedFile, 5);
                }
                writeLabeledLine("Group", str6, false);
            }
        }
        writeByte(66);
        String localize3 = Globals.localize(282);
        String dateText;
        if (z) {
            Globals.$initclass();
            FtpClient ftpClient6 = Globals.ftpClient;
            Globals.$initclass();
            dateText = ftpClient6.getEntryDate(Globals.ftpClient.selectedFile);
        } else {
            Globals.$initclass();
            dateText = Globals.formatDate(Globals.fileStore.getSize2(), true);
        }
        writeLabeledLine(localize3, dateText, false);
        if (!z) {
            Globals.$initclass();
            long j = Globals.fileStore.getLastModified2();
            writeLabeledLine(Globals.localize(379), stringBuffer6.append(Globals.formatSize(j)).append(" (").append(j >> 10).append(Globals.localize(293)).append(')').toString(), false);
            stringBuffer6.setLength(0);
            Globals.$initclass();
            long j2 = Globals.fileStore.getRecordSize2();
            writeLabeledLine(Globals.localize(380), stringBuffer6.append(Globals.formatSize(j2)).append(" (").append(j2 >> 10).append(Globals.localize(293)).append(')').toString(), false);
        }
        return resultForm();
    }

    private TagReader showMessageLines() {
        this.phase = 2;
        this.active = true;
        AppController.$initclass();
        this.activePanel = AppController.listAction;
        AppController.$initclass();
        this.commandRight = AppController.backAction;
        shouldWrap(287, 17462);
        writeSection(Globals.localize(287), null);
        String[] split;
        if ((split = Globals.split(getPath(), 0, (char) 0)).length == 0) {
            AppController.$initclass();
            this.activePanel = AppController.listAction;
            Globals.$initclass();
            this.commandRight = Globals.emptyAction;
        }
        boolean z = true;
        StringBuffer stringBuffer = new StringBuffer(0);
        for (int i = 0; i < split.length; i++) {
            String str;
            if ((str = split[i]) != null && str.length() > 0) {
                if (str.charAt(0) != 1 && z) {
                    if (i != 1) {
                        if (i % 2 == 0) {
                            writeLabel(stringBuffer.append(str).append(": ").toString(), 0);
                        } else {
                            writeLabel(str, 1);
                        }
                    } else {
                        writeAnchor(str, str, 8);
                    }
                    stringBuffer.setLength(0);
                } else {
                    // the first line starting with \u0001 only opens the second block
                    if (z) {
                        z = false;
                        writeColorBands(false, 5);
                        continue;
                    }
                    writeLabel(str, 4);
                }
                writeByte(66);
            }
        }
        return resultForm();
    }

    private TagReader showSystemInfo() {
        this.phase = 2;
        this.dirty = true;
        Globals.$initclass();
        this.activePanel = Globals.defaultAction;
        AppController.$initclass();
        this.commandRight = AppController.backAction;
        String path;
        if ((path = getPath()) != null) {
            Globals.$initclass();
            Globals.memBudget = Globals.parseNumber(getQueryParam(path, "m"), (int) Globals.memBudget);
            Globals.$initclass();
            Globals.refreshInterval = Globals.parseNumber(getQueryParam(path, "t"), Globals.refreshInterval);
            Globals.reloadAll();
            this.session2.navigateBack(false);
            return null;
        }
        shouldWrap(162, 29810);
        writeLabeledLine(Globals.localize(106), AppController.getVersionText(), true);
        String localize = Globals.localize(338);
        StringBuffer stringBuffer = new StringBuffer();
        Globals.$initclass();
        StringBuffer append = stringBuffer.append(Globals.formatSize((long) Globals.usedSpace)).append('/');
        Globals.$initclass();
        writeLabeledLine(localize, append.append(Globals.formatSize((long) Globals.totalSpace)).toString(), false);
        String localize2 = Globals.localize(339);
        StringBuffer stringBuffer2 = new StringBuffer();
        Globals.$initclass();
        StringBuffer append2 = stringBuffer2.append(Globals.formatSize((long) Globals.freeSpace)).append('/');
        Globals.$initclass();
        writeLabeledLine(localize2, append2.append(Globals.formatSize((long) Globals.reservedSpace)).toString(), false);
        writeLink(Globals.localizeAlt(25392), new StringBuffer().append('[').append(Globals.localize(20)).append(']').toString());
        writeByte(66);
        String stringBuffer3 = new StringBuffer().append(Globals.localize(107)).append(' ').toString();
        StringBuffer stringBuffer4 = new StringBuffer();
        Globals.$initclass();
        StringBuffer append3 = stringBuffer4.append(Globals.formatSize(Globals.heapSize)).append(" (");
        Globals.$initclass();
        writeLabeledLine(stringBuffer3, append3.append(Globals.heapSize >> 10).append(Globals.localize(293)).append(')').toString(), true);
        writeLink(Globals.localizeAlt(25393), new StringBuffer().append('[').append(Globals.localize(20)).append(']').toString());
        writeShortValue();
        writeLabeledLine(Globals.localize(340), "", true);
        writeLabeledLine(Globals.localize(262), new StringBuffer().append(Runtime.getRuntime().freeMemory()).append(Globals.localize(292)).toString(), false);
        String localize3 = Globals.localize(341);
        StringBuffer stringBuffer5 = new StringBuffer();
        Globals.$initclass();
        StringBuffer append4 = stringBuffer5.append(Globals.memBudget).append(Globals.localize(292));
        Globals.$initclass();
        writeLabeledLine(localize3, append4.append(Globals.staticMode ? " (Static)" : " (Dynamic)").toString(), false);
        writeLabeledLine(Globals.localize(343), new StringBuffer().append(Runtime.getRuntime().totalMemory()).append(Globals.localize(292)).toString(), false);
        String localize4 = Globals.localize(16);
        StringBuffer stringBuffer6 = new StringBuffer();
        Globals.$initclass();
        writeSection(localize4, stringBuffer6.append(Globals.versionTag).append("0").toString());
        writeByte(40);
        writeLabel(Globals.localize(468), 0);
        Globals.$initclass();
        writeOp(1, "m", String.valueOf(Globals.memBudget));
        writeLabel(Globals.localize(469), 0);
        Globals.$initclass();
        writeOp(1, "t", String.valueOf(Globals.refreshInterval));
        writeByte(66);
        writeLink(Globals.localizeAlt(25394), Globals.localize(342));
        writeByte(41);
        return resultForm();
    }

    private void writeLabeledLine(String str, String str2, boolean z) {
        writeLabel(new StringBuffer().append(str).append(':').toString(), z ? 12 : 0);
        writeByte(66);
        writeLabel(str2, 1);
        writeByte(66);
    }

    private TagReader showDeviceSetup(boolean z) {
        this.phase = 2;
        this.aborted = true;
        if (this.session2.count == 0) {
            if (z) {
                this.cancelled2 = true;
                FtpClient.$initclass();
                if (FtpClient.connected) {
                    AppController.$initclass();
                    this.activePanel = AppController.listAction;
                    AppController.$initclass();
                    this.commandRight = AppController.goAction;
                } else {
                    AppController.$initclass();
                    this.activePanel = AppController.listAction;
                    AppController.$initclass();
                    this.commandRight = AppController.homeAction;
                }
            } else {
                this.active = true;
                AppController.$initclass();
                this.activePanel = AppController.refreshAction;
                AppController.$initclass();
                this.commandRight = AppController.goAction;
            }
        } else {
            AppController.$initclass();
            this.activePanel = AppController.listAction;
            AppController.$initclass();
            this.commandRight = AppController.browseAction;
        }
        if (z) {
            ProgressPanel.$initclass();
            writeKeyValue(ProgressPanel.lastMessage, Globals.localizeAlt(61456));
        } else {
            writeKeyValue(Globals.localize(171), Globals.localizeAlt(17456));
        }
        return resultForm();
    }

    private TagReader showSettingsForm() {
        this.phase = 2;
        this.active = true;
        Globals.$initclass();
        this.activePanel = Globals.menuAction;
        Globals.$initclass();
        this.commandRight = Globals.homeAction;
        this.dirty = true;
        String path;
        if ((path = getPath()) != null) {
            String decodeParam;
            if (!(decodeParam = Globals.decodeParam(getQueryParam(path, "U"), true, false)).startsWith("http://")) {
                decodeParam = new StringBuffer().append("http://").append(decodeParam).toString();
            }
            String decodeParam2 = Globals.decodeParam(getQueryParam(path, "s"), true, false);
            String decodeParam3 = Globals.decodeParam(getQueryParam(path, "R"), true, false);
            boolean hasQueryParam = hasQueryParam(path, "e");
            DownloadTask.$initclass();
            DownloadTask.sendReferer = hasQueryParam;
            if (!hasQueryParam) {
                decodeParam3 = null;
            }
            boolean hasQueryParam2 = hasQueryParam(path, "k");
            DownloadTask.$initclass();
            DownloadTask.autoRetry = hasQueryParam2;
            String str3;
            if (!hasQueryParam2) {
                str3 = null;
            } else {
                str3 = Globals.decodeParam(getQueryParam(path, "K"), true, false);
            }
            String decodeParam4 = Globals.decodeParam(getQueryParam(path, "A"), true, false);
            Globals.$initclass();
            Globals.accountKey = decodeParam4;
            Globals.$initclass();
            Globals.loaded = true;
            boolean hasQueryParam3 = hasQueryParam(path, "u");
            DownloadTask.$initclass();
            DownloadTask.sendUserAgent = hasQueryParam3;
            boolean hasQueryParam4 = hasQueryParam(path, "a");
            DownloadTask.$initclass();
            DownloadTask.saveToFile = hasQueryParam4;
            boolean equals = getQueryParam(path, "l").equals("1");
            Globals.$initclass();
            Globals.altLoginEnabled = equals;
            boolean equals2 = getQueryParam(path, "l").equals("2");
            DownloadTask.$initclass();
            DownloadTask.keepLastUrl = equals2;
            if (hasQueryParam(path, "w")) {
                String contentRange = getQueryParam(path, "W");
                DownloadTask.$initclass();
                DownloadTask.contentRange = contentRange;
                boolean hasQueryParam5 = hasQueryParam(path, "x");
                DownloadTask.$initclass();
                DownloadTask.partialAllowed = hasQueryParam5;
            } else {
                DownloadTask.$initclass();
                DownloadTask.contentRange = null;
                DownloadTask.$initclass();
                DownloadTask.partialAllowed = false;
            }
            boolean z = false;
            boolean hasQueryParam6 = hasQueryParam(path, "b");
            Globals.$initclass();
            if (hasQueryParam6 != Globals.batchMode) {
                Globals.$initclass();
                Globals.batchMode = hasQueryParam6;
                z = true;
            }
            boolean hasQueryParam7 = hasQueryParam(path, "h");
            Globals.$initclass();
            Globals.hideEmpty = hasQueryParam7;
            String normalize = Globals.normalize(decodeParam2);
            Globals.$initclass();
            Globals.statusLabel = normalize;
            boolean equals3 = "2".equals(getQueryParam(path, "V"));
            DownloadTask.$initclass();
            if (equals3 != DownloadTask.vibrateOnError) {
                DownloadTask.$initclass();
                DownloadTask.vibrateOnError = equals3;
                z = true;
            }
            boolean equals4 = "3".equals(getQueryParam(path, "V"));
            DownloadTask.$initclass();
            if (equals4 != DownloadTask.vibrateOnDone) {
                DownloadTask.$initclass();
                DownloadTask.vibrateOnDone = equals4;
                z = true;
            }
            String queryParam;
            if ((queryParam = getQueryParam(path, "B")) != null) {
                int clamp = Globals.clamp(Globals.hexToInt(Globals.parseNumber(queryParam, 5)), 255);
                DownloadTask.$initclass();
                if (DownloadTask.bufferKb != clamp) {
                    DownloadTask.$initclass();
                    DownloadTask.bufferKb = clamp;
                    z = true;
                }
            }
            if (z) {
                Globals.resetState();
                Globals.refreshUi();
            }
            String encodeParam = Globals.encodeParam(decodeParam);
            String encodeParam2 = Globals.encodeParam(decodeParam2);
            String encodeParam3 = Globals.encodeParam(decodeParam3);
            String encodeParam4 = Globals.encodeParam(str3);
            Globals.$initclass();
            if (Globals.downloadTask != null) {
                DownloadTask.$initclass();
                if (DownloadTask.reloadRequested) {
                    DownloadTask.$initclass();
                    DownloadTask.reloadRequested = false;
                    Globals.$initclass();
                    Globals.downloadTask.addDownload(encodeParam, encodeParam4, encodeParam3, encodeParam2, true);
                } else if (pending) {
                    pending = false;
                    Globals.$initclass();
                    Globals.downloadTask.addDownload(encodeParam, encodeParam4, encodeParam3, encodeParam2, false);
                    Globals.switchMode(1);
                } else {
                    Globals.$initclass();
                    Globals.downloadTask.addDownload(encodeParam, encodeParam4, encodeParam3, encodeParam2, false);
                    Globals.$initclass();
                    Globals.downloadTask.resumeWithPath(encodeParam2);
                }
            }
            return null;
        }
        Globals.$initclass();
        Globals.screenHolder.state.position = 0;
        Globals.$initclass();
        if (Globals.downloadTask == null) {
            return null;
        }
        Globals.$initclass();
        String name = Globals.downloadTask.getName();
        Globals.$initclass();
        String encodeParam5 = Globals.encodeParam(Globals.downloadTask.getFileName());
        Globals.$initclass();
        String encodeParam6 = Globals.encodeParam(Globals.downloadTask.getCookie());
        writeKeyValue(Globals.localize(171), Globals.localizeAlt(17458));
        writeSection(Globals.localize(280), null);
        writeOp(3, "U", name);
        writeByte(66);
        DownloadTask.$initclass();
        writeCheckbox("a", 347, DownloadTask.saveToFile);
        writeSection(Globals.localize(305), Globals.localizeAlt(17461));
        writeOp(3, "s", DownloadTask.makeSavePath(Globals.baseName(name)));
        writeSection(Globals.localize(461), null);
        DownloadTask.$initclass();
        writeCheckbox("e", 462, DownloadTask.sendReferer);
        writeOp(3, "R", encodeParam5);
        DownloadTask.$initclass();
        writeCheckbox("u", 423, DownloadTask.sendUserAgent);
        Globals.$initclass();
        writeOp(4, "A", Globals.accountKey);
        DownloadTask.$initclass();
        writeCheckbox("k", 573, DownloadTask.autoRetry);
        writeOp(0, "K", Globals.encodeParam(encodeParam6));
        writeCheckbox("w", 526, false);
        DownloadTask.$initclass();
        String str6;
        if (DownloadTask.contentRange != null) {
            DownloadTask.$initclass();
            if (DownloadTask.contentRange.length() > 0) {
                DownloadTask.$initclass();
                str6 = DownloadTask.contentRange;
            } else {
                str6 = "-";
            }
        } else {
            str6 = "-";
        }
        writeOp(4, "W", str6);
        DownloadTask.$initclass();
        writeCheckbox("x", 570, DownloadTask.partialAllowed);
        writeSection(Globals.localize(348), null);
        Globals.$initclass();
        boolean showAltLogin = Globals.accessMode == 2;
        if (!showAltLogin) {
            Globals.$initclass();
            showAltLogin = Globals.accessMode == 3;
        }
        if (showAltLogin) {
            Globals.$initclass();
            boolean z;
            if (Globals.altLoginEnabled) {
                DownloadTask.$initclass();
                z = !DownloadTask.keepLastUrl;
            } else {
                z = false;
            }
            writeOption("l", "1", 349, z);
        }
        DownloadTask.$initclass();
        writeOption("l", "2", 485, DownloadTask.keepLastUrl);
        Globals.$initclass();
        boolean z;
        if (!Globals.altLoginEnabled) {
            DownloadTask.$initclass();
            z = !DownloadTask.keepLastUrl;
        } else {
            z = false;
        }
        writeOption("l", "3", 486, z);
        writeSection(Globals.localize(350), null);
        Globals.$initclass();
        writeCheckbox("b", 351, Globals.batchMode);
        Globals.$initclass();
        writeCheckbox("h", 352, Globals.hideEmpty);
        writeSection(Globals.localize(451), null);
        DownloadTask.$initclass();
        boolean z1;
        if (!DownloadTask.vibrateOnError) {
            DownloadTask.$initclass();
            z1 = !DownloadTask.vibrateOnDone;
        } else {
            z1 = false;
        }
        writeOption("V", "1", 12, z1);
        DownloadTask.$initclass();
        writeOption("V", "2", 488, DownloadTask.vibrateOnError);
        DownloadTask.$initclass();
        writeOption("V", "3", 489, DownloadTask.vibrateOnDone);
        writeShortValue();
        writeLabel(Globals.localize(353), 0);
        DownloadTask.$initclass();
        writeOp(1, "B", String.valueOf(DownloadTask.bufferKb));
        return resultForm();
    }

    private void shouldWrap(int i, int i2) {
        writeKeyValue(Globals.localize(i), Globals.localizeAlt(i2));
    }

    private void writeKeyValue(String str, String str2) {
        writeHeader(0);
        writeTitle(Globals.encodeParam(str));
        if (str2 != null) {
            writeByte(70);
            writeUtf(str2);
            writeByte(0);
            writeUtf("");
        }
    }

    private void writeCheckbox(String str, int i, boolean z) {
        writeByte(99);
        writeUtf(str);
        writeUtf("1");
        writeByte(z ? 1 : 0);
        writeLabel(Globals.localize(i), 0);
        writeByte(66);
    }
}
