<?xml version="1.0" encoding="UTF-8"?>
<!-- The view of the OPS query chain: turns the file written by OPS.getXmlData (the OPS responses
     wrapped in <OPS>) into XHTML. The parameter cssfile names the stylesheet to link. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns="http://www.w3.org/1999/xhtml">
  <xsl:output method="xml" indent="yes"/>
  <xsl:param name="cssfile"/>

  <xsl:template match="/">
    <html>
      <head>
        <title>OPS data</title>
        <xsl:if test="$cssfile">
          <link rel="stylesheet" type="text/css" href="{$cssfile}"/>
        </xsl:if>
      </head>
      <body>
        <h1>OPS data</h1>
        <xsl:apply-templates select="OPS/WORLDPATENTDATA/*"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="BIBLIO">
    <xsl:for-each select="SDOBI">
      <div class="biblio">
        <h2>Bibliographic data: <xsl:value-of select="concat(B100/B190, ' ', B100/B110, ' ', B100/B130)"/></h2>
        <table>
          <tr><th>Publication date</th><td><xsl:apply-templates select="B100/B140/DATE"/></td></tr>
          <tr><th>Application</th><td><xsl:value-of select="B200/B210"/>, <xsl:apply-templates select="B200/B220/DATE"/></td></tr>
          <tr><th>Priorities</th><td>
            <xsl:for-each select="B300/B310">
              <xsl:if test="position() &gt; 1">; </xsl:if>
              <xsl:value-of select="concat(following-sibling::B330[1]/CTRY, ' ', .)"/>, <xsl:apply-templates select="following-sibling::B320[1]/DATE"/>
            </xsl:for-each>
          </td></tr>
          <tr><th>Title</th><td><xsl:value-of select="B500/B540/B542"/> (<xsl:value-of select="B500/B540/B541"/>)</td></tr>
          <tr><th>Applicants</th><td><xsl:apply-templates select="B700/B710/B711/SNM"/></td></tr>
          <tr><th>Inventors</th><td><xsl:apply-templates select="B700/B720/B721/SNM"/></td></tr>
        </table>
      </div>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="FAMILY">
    <div class="family">
      <h2>Family members of <xsl:value-of select="normalize-space(@SEED)"/></h2>
      <table>
        <tr><th>Publication</th><th>Date</th><th>Application</th><th>Priorities</th></tr>
        <xsl:for-each select="FAMILY_MEMBER">
          <tr>
            <td><xsl:value-of select="concat(PUBLICATION/CTRY, ' ', PUBLICATION/NUMBER, ' ', PUBLICATION/KIND)"/></td>
            <td><xsl:apply-templates select="PUBLICATION/DATE"/></td>
            <td><xsl:value-of select="concat(APPLICATION/CTRY, ' ', APPLICATION/NUMBER)"/></td>
            <td>
              <xsl:for-each select="PRIORITY">
                <xsl:if test="position() &gt; 1">; </xsl:if>
                <xsl:value-of select="concat(CTRY, ' ', NUMBER)"/>
              </xsl:for-each>
            </td>
          </tr>
        </xsl:for-each>
      </table>
      <xsl:if test="FAMILY_MEMBER/LEGAL_STATUS">
        <h2>Legal status</h2>
        <table>
          <tr><th>Publication</th><th>Date</th><th>Code</th><th>Event</th></tr>
          <xsl:for-each select="FAMILY_MEMBER/LEGAL_STATUS/LEGAL">
            <tr>
              <td><xsl:value-of select="concat(../../PUBLICATION/CTRY, ' ', ../../PUBLICATION/NUMBER)"/></td>
              <td><xsl:apply-templates select="DATE"/></td>
              <td><xsl:value-of select="CODE"/></td>
              <td><xsl:value-of select="DESC"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:if>
    </div>
  </xsl:template>

  <xsl:template match="ERRORS">
    <xsl:for-each select="ERROR">
      <p class="error">Error <xsl:value-of select="@CODE"/>: <xsl:value-of select="."/></p>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="SNM">
    <xsl:if test="position() &gt; 1">; </xsl:if>
    <xsl:value-of select="."/>
  </xsl:template>

  <!-- YYYYMMDD as YYYY-MM-DD -->
  <xsl:template match="DATE">
    <xsl:value-of select="concat(substring(., 1, 4), '-', substring(., 5, 2), '-', substring(., 7, 2))"/>
  </xsl:template>
</xsl:stylesheet>
